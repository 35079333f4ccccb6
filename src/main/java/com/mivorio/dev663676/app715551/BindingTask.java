package com.mivorio.dev663676.app715551;

/** Work a screen queues until its AudioCacheService binding is up; dropped when the service goes. */
public interface BindingTask {
}
