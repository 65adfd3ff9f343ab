#!/bin/bash
# Unpacks the AAR dependencies (classes into the classes folder, resources beside them) and runs aapt once
# over the app's and the libraries' resources, making R for the app and for every library package.
# $1: the build folder (default target).
set -e
cd "$(dirname "$0")/.."
T=${1:-target}; rm -rf $T/aar-x; mkdir -p $T/aar-x $T/classes $T/generated-sources/r
S=""; P=""
for f in $T/aar/*.aar; do
  [ -e "$f" ] || continue
  d=$T/aar-x/$(basename "$f" .aar); mkdir -p "$d"
  unzip -q -o "$f" classes.jar 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  [ -d "$d/res" ] && S="$S -S $d/res"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk ${P:+--extra-packages ${P#:}} \
  -J $T/generated-sources/r -F $T/resources.ap_
