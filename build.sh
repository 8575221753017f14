#!/usr/bin/env bash
# Builds and runs the app's tests: `bash build.sh` (= mvn test); other Maven arguments pass through.
# Before Maven: the AARs' classes (Maven puts no AAR on a class path), R and the resource apk from
# Debian's aapt, Robolectric's test config, and stubs/ compiled for the tests and the start only.
set -euo pipefail
cd "$(dirname "$0")"
A=$PWD/target/android
ALL=$HOME/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
python3 tools/android_libs.py tools/android-libs.txt "$A"
[ -f "$ALL" ] || mvn -q dependency:get -Dartifact=org.robolectric:android-all:15-robolectric-14663667-2
rm -rf target/generated-sources/r && mkdir -p target/generated-sources/r "$A/test-config/com/android/tools" "$A/stubs"
# API 29's framework-res lacks localeConfig and mediaProcessing; Robolectric reads the real manifest.
sed -E 's/ android:(localeConfig|foregroundServiceType)="[^"]*"//' src/main/AndroidManifest.xml > "$A/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$A/AndroidManifest.xml" -S src/main/res $(for d in "$A"/res/*/res; do echo "-S $d"; done) \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  -F "$A/resources.ap_" --extra-packages "$(cat "$A/packages.txt")"
cat > "$A/test-config/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$A/resources.ap_
android_custom_package=com.norvibex.app
END
javac -nowarn -d "$A/stubs" -cp "$A/libs.jar:$ALL" $(find stubs -name '*.java')
jar cf "$A/stubs.jar" -C "$A/stubs" .
mvn -q "${@:-test}"
