#!/usr/bin/env bash
# Prepara el que Maven no sap fer amb un projecte Android: desempaqueta els AAR (classes a
# target/classes, recursos a target/aar-x) i fa el paquet de recursos amb l'aapt de Debian.
# El crida Maven a generate-sources, després de copiar els AAR a target/aar.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund

T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
MARC=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/assets" "$T/generated-sources/r" "$T/r-aapt"
mkdir -p "$T/aar-x" "$T/assets" "$T/generated-sources/r" "$T/classes" "$T/test-classes" "$T/r-aapt"

res=(-S src/main/res -S "$CAP/res")
paquets=com.getcapacitor.android
for aar in "$T"/aar/*.aar; do
  nom=$(basename "$aar" .aar)
  dir="$T/aar-x/$nom"
  unzip -qo "$aar" -d "$dir"
  # Les classes de la biblioteca: al class path (androidx.test:monitor, només als tests).
  desti="$T/classes"; case "$nom" in monitor-*) desti="$T/test-classes" ;; esac
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d "$desti"
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 no entén <id name="x"/>.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      paquets="$paquets:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
  fi
done

cp "$CAP/assets/native-bridge.js" "$T/assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" -A "$T/assets" -I "$MARC" \
  -J "$T/generated-sources/r" -F "$T/recursos.ap_" --extra-packages "$paquets"

# La R de l'app és la que hi ha a src/main/java: la d'aapt se n'aparta, i els ids han de coincidir.
mv "$T/generated-sources/r/cat/xoriguer/trucades/R.java" "$T/r-aapt/"
ids() { grep -oE 'int [A-Za-z0-9_]+ ?= ?0x[0-9a-f]+' "$1" | tr -d ' ' | sort; }
diferents=$(comm -23 <(ids src/main/java/cat/xoriguer/trucades/R.java) <(ids "$T/r-aapt/R.java"))
if [ -n "$diferents" ]; then
  echo "Ids de R.java que aapt no dona igual: $diferents" >&2
  exit 1
fi
