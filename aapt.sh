# Unpacks the support AARs onto the class path and links the app's resources with Debian's aapt.
set -e
T=target; mkdir -p src/main/assets $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
S=""; P=""
for a in $T/aar/*.aar; do mkdir -p "${a%.aar}"; unzip -qo "$a" -d "${a%.aar}"; done
for d in $T/aar/*/; do
  [ -d "$d/res" ] && S="$S -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); P="$P:$p"
  [ -f "$d/classes.jar" ] && (cd $T/classes && unzip -qo ../../$d/classes.jar )
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r --extra-packages ${P#:} -A src/main/assets -F $T/resources.ap_
for a in $T/aar-test/*.aar; do [ -f "$a" ] && unzip -qo "$a" classes.jar -d "${a%.aar}" && (cd $T/test-classes && unzip -qo "../../${a%.aar}/classes.jar"); done
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.mivorio.dev663676.app715551\nandroid_merged_assets=%s\n' "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" "$PWD/src/main/assets" > $T/test-classes/com/android/tools/test_config.properties
