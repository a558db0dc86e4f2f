#!/bin/bash
# AndroidX classes into target/classes; aapt builds target/app.apk (read by Robolectric) and the R classes.
# $1: the local Maven repository.
set -e
cd "$(dirname "$0")"
A=$PWD/target/aar
c=androidx.compose; l=androidx.lifecycle:lifecycle; t=androidx.test; k=org.jetbrains.kotlinx:kotlinx-coroutines
L=$(echo androidx.activity:activity{,-compose}:1.9.3 androidx.core:core{,-ktx}:1.13.1 androidx.savedstate:savedstate:1.2.1 \
  androidx.emoji2:emoji2:1.3.0 androidx.customview:customview-poolingcontainer:1.0.0 androidx.tracing:tracing:1.1.0 \
  androidx.arch.core:core-runtime:2.2.0 $c.material3:material3-android:1.3.1 $c.runtime:runtime{,-saveable}-android:1.7.6 \
  $c.ui:ui{,-geometry,-graphics,-text,-unit,-util,-test,-test-junit4}-android:1.7.6 $c.foundation:foundation{,-layout}-android:1.7.6 \
  $c.animation:animation{,-core}-android:1.7.6 $c.material:material-{ripple,icons-core}-android:1.7.6 \
  $l-{livedata-core,runtime-android,runtime-compose-android,viewmodel-android,viewmodel-savedstate}:2.8.3 \
  $t:core:1.7.0 $t:monitor:1.8.0 $t.ext:junit:1.3.0 $t.espresso:espresso-{core,idling-resource}:3.7.0 \
  $k-{android,core-jvm,test-jvm}:1.7.3:jar androidx.collection:collection-jvm:1.4.4:jar androidx.arch.core:core-common:2.2.0:jar \
  androidx.annotation:annotation-jvm:1.8.1:jar $l-common-jvm:2.8.3:jar org.hamcrest:hamcrest-library:1.3:jar)
if [ ! -f "$A/done" ]; then
  mkdir -p "$A" target/classes
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
    for d in $L; do IFS=: read -r g a v p <<< "$d"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${p:-aar}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done; echo '</dependencies></project>'; } > "$A/pom.xml"
  mvn -B -q -f "$A/pom.xml" -Dmaven.repo.local="$1" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory="$A"
  for f in "$A"/*.jar; do unzip -qo "$f" -d target/classes; done
  for f in "$A"/*.aar; do
    unzip -qo "$f" -d "${f%.aar}"
    for j in "${f%.aar}"/classes.jar "${f%.aar}"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d target/classes; done
  done
  # for aapt 1
  find "$A" -path '*/res/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
  touch "$A/done"
fi
S=; P=
for d in "$A"/*/; do
  [ -d "$d/res" ] && S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
mkdir -p target/gen
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res $S --auto-add-overlay --extra-packages "${P#:}" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/app.apk -m -J target/gen
rm target/gen/com/java/myapplication/R.java
javac -nowarn --release 17 -d target/classes $(find target/gen -name R.java)
