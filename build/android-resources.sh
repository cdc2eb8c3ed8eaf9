#!/usr/bin/env bash
# Run by Maven (generate-sources) with Capacitor's src/main as $1: unpacks the AARs that
# dependency:copy-dependencies put in target/aar, puts their classes on the class path
# (target/classes) and links the app's, Capacitor's and the AARs' resources with aapt into
# the R classes (target/generated-sources/r) and target/resources.ap_, which Robolectric loads.
set -euo pipefail
cap=$1
gen=target/generated-sources/r
mkdir -p "$gen" target/classes
res=(-S src/main/res -S "$cap/res")
packages=()
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -q "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # aapt1 does not take the short <id name="x"/> form.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
done
# The app's own R is src/main/java/com/sylazo/mobile/R.java, with ids that res/values/public.xml
# pins; aapt writes Capacitor's R and the AARs' instead.
aapt package -f -m -M src/main/AndroidManifest.xml "${res[@]}" -A "$cap/assets" \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" -F target/resources.ap_
