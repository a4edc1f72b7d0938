#!/usr/bin/env bash
# Android resource step of the Maven build (see pom.xml): puts the classes of every unpacked AAR
# into the output folder and runs Debian's aapt over the app's resources and each AAR's, making
# R for the app, the quinoa SDK and each AAR package, and the resource table Robolectric reads.
# Arguments: <AARs folder> <generated R sources folder> <classes output folder>
set -euo pipefail
aars=$1 rdir=$2 classes=$3
mkdir -p "$rdir" "$classes"
res_args=() packages=com.talvato.android.quinoa.lib
for file in "$aars"/*.aar; do
    aar=${file%.aar}/
    [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && (cd "$classes" && unzip -qo "$jar" -x 'META-INF/*')
    done
    [ -d "$aar"res ] && res_args+=(-S "$aar"res)
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)
    [ -n "$package" ] && packages="$packages:$package"
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    "${assets[@]}" --extra-packages "$packages" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$rdir" -F target/resources.ap_
