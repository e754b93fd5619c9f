#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the classes of the AARs that target/aars.txt and
# target/test-aars.txt list onto the class paths, and runs Debian's aapt for R.java (the app's and
# each library's) and target/resources.ap_, the resource APK that Robolectric reads.
set -euo pipefail
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes"
res=()
pkgs=()

unpack() { # $1 the AAR, $2 where its classes go
    local d="$t/aar/$(basename "$1" .aar)" j
    unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$2"
    done
    if [ -d "$d/res" ]; then
        # aapt v1 reads neither <id name=""/> nor a format on a declared android: attribute.
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
}

main=$(tr ':' '\n' < "$t/aars.txt" | grep '\.aar$' || true)
for a in $main; do unpack "$a" "$t/classes"; done
for a in $(tr ':' '\n' < "$t/test-aars.txt" | grep '\.aar$' || true); do
    grep -qxF "$a" <<< "$main" || unpack "$a" "$t/test-classes"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
