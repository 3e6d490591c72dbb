#!/bin/sh
# Run by Maven in generate-sources. Unzips each AAR that copy-dependencies left in target/aar,
# puts its classes on the class path, and has aapt make the R classes and the resource package
# that Robolectric loads.
set -e
cd target
res=""
packages=""
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
    [ ! -d "$dir/res" ] || res="$res -S $dir/res"
    [ ! -s "$dir/R.txt" ] || packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
    --extra-packages "${packages#:}"
