#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unzips the AAR dependencies listed in target/aars.txt,
# puts their classes on the class path (target/classes), and compiles the app's resources with theirs
# by Debian's aapt into target/resources.ap_ and the R classes in target/generated-sources/r.
set -euo pipefail
t=target
mkdir -p $t/aars $t/classes $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
IFS=: read -ra aars < $t/aars.txt || true
for aar in "${aars[@]}"; do
    d=$t/aars/$(basename "$aar" .aar)
    [ -d "$d" ] || unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
    done
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $t/generated-sources/r -F $t/resources.ap_
