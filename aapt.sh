#!/bin/bash
# Run by Maven: see README.md.
set -e
cd target
mkdir -p classes r aar
res=() pkgs=()
for aar in aars/*.aar; do
  dir=aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
app=$(cd .. && pwd)/src/main
aapt package -f -m --auto-add-overlay -M "$app/AndroidManifest.xml" -S "$app/res" "${res[@]}" -A "$app/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F app.apk
mkdir -p classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.evrobex.best_ring_tones\n' \
  "$app/AndroidManifest.xml" "$PWD/app.apk" > classes/com/android/tools/test_config.properties
