#!/usr/bin/env bash
# Unpacks the support AARs that Maven copied into target/aars: their classes go to target/classes,
# their res/ is compiled by aapt together with src/main/res into R classes and resources.ap_.
# androidx.test:monitor's classes (Robolectric needs them) go to target/test-classes.
set -euo pipefail
base=$1; target=$2
work=$target/aars-unpacked
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=(); packages=()
for aar in "$target"/aars/*.aar; do
    dir=$work/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' || [ $? -eq 11 ]
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in "$target"/test-aars/*.aar; do
    dir=$work/test-$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    unzip -q -o "$dir/classes.jar" -d "$target/test-classes" -x 'META-INF/*' || [ $? -eq 11 ]
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" \
    --extra-packages "$extra"
