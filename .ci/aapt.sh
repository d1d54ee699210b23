#!/usr/bin/env bash
# Unpacks the AAR dependencies into target/classes and makes R (and the packed resources that
# Robolectric reads) with Debian's aapt against its framework-res.apk.
set -euo pipefail
t=target; mkdir -p $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=() pkgs=()
for a in $t/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -J $t/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" ${extra:+--extra-packages "$extra"} \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
# The project holds its own com.dorsaza.radar_now.Manifest (the C2D permission); aapt's copy goes.
rm -f $t/generated-sources/r/com/dorsaza/radar_now/Manifest.java
printf "android_resource_apk=%s\nandroid_merged_manifest=%s\n" "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > $t/test-classes/com/android/tools/test_config.properties
