/*
 * Empty final class with no fields, methods or behavior.
 */
package com.mivorio.dev663676.app715551;

public final class PlaceholderClass {
}
