#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (their classes onto the class path, their res
# for aapt) and builds the resource apk and the libraries' R classes with Debian's aapt.
# Argument: Capacitor's src/main.
set -euo pipefail
cd target
res=() packages=com.getcapacitor.android
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d classes
  done
  [ -d "$dir/res" ] || continue
  # aapt 1 does not know the short <id name="x"/> form.
  find "$dir/res" -path '*/values*' -name '*.xml' \
    -exec sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' {} +
  res+=(-S "$dir/res")
  package=$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2)
  [ "$package" = androidx.viewpager ] || packages+=:$package
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res -S "$1/res" "${res[@]}" -A ../src/main/assets -A "$1/assets" \
  -I framework -J generated-sources/r --extra-packages "$packages" -F resources.ap_
# The app's own R is committed.
rm generated-sources/r/com/landalin/app/R.java
