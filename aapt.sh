#!/bin/bash
# Build step (run by Maven in generate-sources): puts the classes of the AARs that
# maven-dependency-plugin copied to target/aar on the class path, and links the
# resources with Debian's aapt into R (com.garvabex.widget.R and the AARs' R) and
# target/resources.ap_, which Robolectric loads through test_config.properties.
set -e
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r src/main/assets src/main/res
res=(); pkgs=()
for a in $T/aar/*.aar; do
    d=${a%.aar}
    out=$T/classes
    case $d in */monitor-*) out=$T/test-classes ;; esac
    unzip -qo $a -d $d
    [ -f $d/classes.jar ] && unzip -qqo $d/classes.jar -d $out -x 'META-INF/*'
    if [ -d $d/res ]; then
        # this aapt reads ids only in the long form
        sed -i 's/<id name=/<item type="id" name=/' $d/res/values/values.xml 2>/dev/null || true
        res+=(-S $d/res)
        pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
    fi
done
pkgs+=(com.garvabex.permission)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets --custom-package com.garvabex.widget --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_
