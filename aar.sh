#!/bin/sh
# Build step (pom.xml, phase generate-sources): unpacks the AndroidX AARs that Maven copied, puts their
# classes where the compiler and the tests find them, and links the app's resources with theirs through
# Debian's aapt into target/resources.ap_, generating the libraries' R classes.
set -e
cd "$(dirname "$0")"
t=target
res="-S src/main/res"
pkgs=""
unpack() { # $1: folder of AARs, $2: folder their classes go to
    for aar in "$1"/*.aar; do
        [ -f "$aar" ] || continue
        d=$t/aar/$(basename "$aar" .aar)
        rm -rf "$d"
        unzip -q -o "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
        done
        [ "$2" = "$t/classes" ] || continue
        if [ -d "$d/res" ]; then
            # aapt 1 reads no <id name="x"/>, which aapt2 writes.
            find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            res="$res -S $d/res"
        fi
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
        # androidx.fragment's R is the one committed under src/main/java.
        if [ -s "$d/R.txt" ] && [ "$pkg" != androidx.fragment ]; then
            pkgs="$pkgs${pkgs:+:}$pkg"
        fi
    done
}
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/aapt
unpack $t/aars $t/classes
unpack $t/test-aars $t/test-classes
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/aapt --extra-packages "$pkgs" -F $t/resources.ap_
# The app's R is the one committed under src/main/java.
rm -f $t/generated-sources/aapt/com/example/portscanner/R.java
