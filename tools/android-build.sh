#!/bin/bash
# Android build steps that plain Maven lacks (called by pom.xml):
#   main: unpack the app's AARs, put their classes in target/classes, link the app's resources
#         with theirs through Debian's aapt into target/resources.ap_ and compile the generated R.
#   test: put the classes of test-only AARs (androidx.test:monitor ...) in target/test-classes.
set -euo pipefail
cd "$(dirname "$0")/.."
unpack() { # aar dir, classes dir
    local dir=target/aar-x/$(basename "$1" .aar)
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
    echo "$dir"
}
if [ "$1" = test ]; then
    mkdir -p target/test-classes
    for aar in target/aar/test/*.aar; do unpack "$aar" target/test-classes > /dev/null; done
    exit 0
fi
res=(-S src/main/res)
packages=()
mkdir -p target/classes target/generated-sources/r
for aar in target/aar/main/*.aar; do
    dir=$(unpack "$aar" target/classes)
    if [ -d "$dir/res" ]; then
        # aapt v1 does not read <id name="x"/>.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    -J target/generated-sources/r -F target/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d target/classes $(find target/generated-sources/r -name '*.java')
