#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks each AAR that Maven copied to target/aars,
# puts its classes.jar into the class output and runs Debian's aapt over the app's resources and
# the AARs' resources, giving R (for the app and for each AAR package) and the resource package
# that Robolectric reads.
# Usage: build/resources.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$(realpath "$1")
framework=$2
mkdir -p "$target/classes" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
        (cd "$target/classes" && jar xf "$dir/classes.jar")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    # aapt 1 rejects the lone view_tree_* id that some AARs ship; the app declares those ids itself.
    if [ -d "$dir/res" ] && [ -n "$(grep -rL 'name="view_tree_' "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
