#!/usr/bin/env bash
# Does what the Android Gradle plugin would: unpacks the AARs that Maven copied into target/aar
# (main/ and test/), puts their classes on the class path (target/classes, test-only ones in
# target/test-classes), and links their resources and the app's with aapt2 into
# target/resources.ap_, writing R for the app and for each library package.
# The committed androidx.cardview.R keeps its ids through cardview-ids.txt.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/classes" "$t/test-classes" "$t/flat" "$t/generated-sources/r"
overlays=()
packages=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    kind=$(basename "$(dirname "$aar")")
    [ "$kind" = test ] && [ -e "$t/aar/main/$name.aar" ] && continue
    dir="$t/aar/$kind-$name"
    classes="$t/classes"
    [ "$kind" = test ] && classes="$t/test-classes"
    if [ ! -d "$dir" ]; then
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$classes"
        done
    fi
    [ "$kind" = test ] && continue
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ "$package" = androidx.cardview ] || packages+=("$package")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        [ -f "$t/flat/$name.zip" ] || aapt2 compile --dir "$dir/res" -o "$t/flat/$name.zip"
        overlays+=(-R "$t/flat/$name.zip")
    fi
done
rm -f "$t/flat/app.zip"
aapt2 compile --dir src/main/res -o "$t/flat/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$t/resources.ap_" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml \
    --java "$t/generated-sources/r" \
    --extra-packages "$extra" \
    --stable-ids build/cardview-ids.txt \
    --auto-add-overlay \
    "${overlays[@]}" -R "$t/flat/app.zip" \
    -A src/main/assets
