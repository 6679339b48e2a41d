#!/usr/bin/env bash
# Appelé par Maven (generate-sources) : sort les classes des AAR dans target/classes, puis compile
# les ressources de l'appli, de Capacitor ($1) et des AAR avec aapt, dans le paquet de ressources
# que Robolectric charge, et écrit les classes R des bibliothèques.
set -euo pipefail
cd "$(dirname "$0")"
capacitor=$1
cible=$PWD/target
rm -rf "$cible/res" "$cible/assets" "$cible/generated-sources/r"
mkdir -p "$cible/classes" "$cible/res" "$cible/assets" "$cible/generated-sources/r"

sources=(-S src/main/res -S "$capacitor/res")
paquets=()
for aar in "$cible"/aar/*.aar; do
  nom=$(basename "$aar" .aar)
  dossier=$cible/res/$nom
  mkdir -p "$dossier"
  unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' R.txt AndroidManifest.xml -d "$dossier" 2>/dev/null || true
  for jar in "$dossier"/classes.jar "$dossier"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$cible/classes"
  done
  [ -d "$dossier/res" ] || continue
  sources+=(-S "$dossier/res")
  paquet=$(grep -o 'package="[^"]*"' "$dossier/AndroidManifest.xml" | cut -d'"' -f2)
  # Les R de l'appli et de androidx.viewpager sont donnés dans src/main/java.
  if [ -s "$dossier/R.txt" ] && [ "$paquet" != androidx.viewpager ]; then
    paquets+=("$paquet")
  fi
done

# Ce que l'aapt de Debian (API 29) refuse dans les ressources des bibliothèques.
find "$cible/res" -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -prune -exec rm -rf {} +
find "$cible/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
  -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +

cp -r "$capacitor/assets/." "$cible/assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$cible/assets/"

liste=$(IFS=:; echo "${paquets[*]:1}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${sources[@]}" -A "$cible/assets" \
  -F "$cible/ressources.ap_" -J "$cible/generated-sources/r" \
  --custom-package "${paquets[0]}" --extra-packages "com.getcapacitor.android:$liste"

# androidx.core lit ColorStateListItem_android_lStar, retiré plus haut : même index que lStar.
find "$cible/generated-sources/r" -name R.java -exec sed -i -E \
  's/(public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar = \3;/' {} +

mkdir -p "$cible/classes/com/android/tools"
cat > "$cible/classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$cible/ressources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.solridex.androidapp
EOF
