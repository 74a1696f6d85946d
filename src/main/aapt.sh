#!/bin/bash
# Unpacks the AAR dependencies, puts their classes on the class path and builds R and the resource table with aapt.
set -e
cd target
S=""; P=""
for a in aar/*.aar; do
  d=${a%.aar}; rm -rf $d; mkdir -p $d; unzip -q -o $a -d $d
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d classes -x 'META-INF/*'
  if [ -d $d/res ]; then
    sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' $d/res/values/values.xml 2>/dev/null || true
    S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
# The manifest that the host reads as the app's merged one: the SDK's, with the providers that the AARs declare
# (their ${applicationId} made the app's package), as Android's build merges them into an app.
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' ../src/main/AndroidManifest.xml | head -1)
for m in aar/*/AndroidManifest.xml; do
  awk '/<provider/ { p = 1; t = 1 } p { print } p && t && />/ { t = 0; if (/\/>/) p = 0 } /<\/provider>/ { p = 0 }' $m
done | sed "s/\${applicationId}/$PKG/g" > providers.xml
sed '/<\/application>/e cat providers.xml' ../src/main/AndroidManifest.xml > AndroidManifest.xml
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id -M AndroidManifest.xml -S ../src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:} -J generated-sources/r -F resources.ap_
