#!/bin/sh
# Maven puts no AAR on a class path: this unpacks each AAR that Maven copied, puts its classes.jar
# into the classes (test AARs into the test classes), then makes one aapt call that links
# src/main/res with every AAR's res against the framework, writes R for the app and for each AAR's
# package, and writes the resources .ap_ that Robolectric reads.
# Arguments: the AAR folder (main/ and test/), the classes, the test classes, the R source folder,
# the .ap_ file, framework-res.apk.
set -e
aars=$(cd "$1" && pwd); classes=$2; testclasses=$3; rdir=$4; ap=$5; framework=$6
res=""; pkgs=""
for scope in main test; do
    into=$classes; [ $scope = test ] && into=$testclasses
    mkdir -p "$into"
    for aar in "$aars/$scope"/*.aar; do
        [ -f "$aar" ] || continue
        d=${aar%.aar}
        if [ ! -d "$d" ]; then
            mkdir -p "$d" && (cd "$d" && jar xf "$aar")
            [ -f "$d/classes.jar" ] && (cd "$into" && jar xf "$d/classes.jar" && rm -rf META-INF)
        fi
        [ $scope = test ] && continue
        # AndroidX's res repeats the support library's with other attribute formats; its R
        # still comes from the --extra-packages below.
        case $aar in */androidx.*) ;; *) [ -d "$d/res" ] && res="$res -S $d/res" ;; esac
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
        pkgs="$pkgs:$pkg"
    done
done
assets=""
[ -d src/main/assets ] && assets="-A src/main/assets"
mkdir -p "$rdir"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -S src/main/res $res $assets -I "$framework" -J "$rdir" -F "$ap" \
    --extra-packages "${pkgs#:}"
