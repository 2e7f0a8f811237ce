#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# to target/aar (their classes into target/classes, their res for aapt), then makes R for the app,
# the SDK and each library with Debian's aapt, and the resource table Robolectric reads.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes generated-sources/r aar
S=""; P="io.selvedex.sdk"
for f in aar/*.aar; do
  [ -e "$f" ] || continue
  n=$(basename "$f" .aar); rm -rf "aar-x/$n"; mkdir -p "aar-x/$n"; unzip -q -o "$f" -d "aar-x/$n"
  [ -f "aar-x/$n/classes.jar" ] && unzip -q -o "aar-x/$n/classes.jar" -d classes -x 'META-INF/*'
  if [ -d "aar-x/$n/res" ] && [ -n "$(ls -A "aar-x/$n/res")" ]; then
    find "aar-x/$n/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    S="$S -S aar-x/$n/res"; P="$P:$(grep -o 'package="[^"]*"' "aar-x/$n/AndroidManifest.xml" | cut -d'"' -f2)"
  fi
done
aapt package -f -m --auto-add-overlay -J generated-sources/r -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res $S --extra-packages "$P" \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
