#!/bin/sh
# Unpacks the support, ButterKnife and Fresco AARs (classes into target/classes) and runs aapt once:
# R classes into target/generated-sources/r, packed resources and assets into target/resources.ap_.
set -e
cd "$(dirname "$0")"
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf target/aar-x target/generated-sources/r
mkdir -p target/aar-x target/classes target/generated-sources/r
resdirs=""; pkgs=""
for a in target/aar/*.aar; do
  d=target/aar-x/$(basename "$a" .aar)
  mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
  [ -d "$d/res" ] && resdirs="$resdirs -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs${pkgs:+:}$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $resdirs \
  -A src/main/assets -I "$FW" -J target/generated-sources/r --extra-packages "$pkgs" -F target/resources.ap_
