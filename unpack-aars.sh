#!/bin/sh
# Run by Maven in generate-sources, after copy-dependencies has put the AARs in target/aars.
# Each AAR's jars are unzipped into target/classes (the compile and test class path); aapt
# compiles the app's res/ with every AAR's res/ into R classes for the app and each library
# package, and into target/resources.ap_ with the assets, which Robolectric loads.
set -e
cd "$(dirname "$0")/target"
res="-S ../src/main/res"
packages=""
for aar in aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d classes; fi
    done
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res="$res -S $dir/res"; fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml $res -A ../src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
    --extra-packages "${packages#:}" -F resources.ap_
