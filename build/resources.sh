#!/bin/sh
# Run by pom.xml before compiling: installs Capacitor from npm, links the app's, Capacitor's and the
# AARs' resources with Debian's aapt into target/resources.ap_ with the libraries' R classes, and
# unpacks the AARs' classes into target/classes, where Maven can't put them.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d $cap ] || npm ci
cd target
for aar in libs/*.aar; do unzip -qo $aar -d ${aar%.aar}; done
# aapt v1 (API 29 framework) can't parse <id name=.../> nor android:lStar (API 31)
sed -i -E 's|<id name="([^"]+)" */>|<item name="\1" type="id"/>|g; /<attr name="android:lStar"\/>/d' libs/*/res/values/values.xml
mkdir -p r assets
cp ../$cap/assets/* assets/
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res -S ../$cap/res \
  $(for res in libs/*/res; do echo -S $res; done) -I /usr/share/android-framework-res/framework-res.apk -J r -A assets \
  -F resources.ap_ --extra-packages com.getcapacitor.android:androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.customview:androidx.drawerlayout:androidx.fragment:org.apache.cordova:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.vectordrawable
# The app's R is src/main/java/com/lanmezo/paradise/R.java, its ids pinned by res/values/public.xml.
rm r/com/lanmezo/paradise/R.java
# androidx.core's classes read the index of the android:lStar attribute dropped above.
sed -i -E 's/^( *)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' $(find r -name R.java)
for jar in libs/*.jar libs/*/classes.jar libs/*/libs/*.jar; do [ ! -f $jar ] || unzip -qo $jar -d classes; done
