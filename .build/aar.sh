#!/usr/bin/env bash
# Unpacks the AARs Maven copied (their classes into the class folders) and makes R with Debian's aapt
# from the app's resources and every AAR's resources.  Usage: aar.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1 framework=$2
top=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=() packages=()
unpack() { # aar, class folder, link its resources (yes/no)
	local aar=$1 dir="$target/aar/$(basename "$1" .aar)"
	rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
	for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
		if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2" || [ $? = 11 ]; fi # 11: an empty jar
	done
	rm -rf "$2/META-INF"
	[ "$3" = yes ] || return 0
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
	packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
}
for aar in "$target"/aars/*.aar; do
	case "$aar" in
		*account-kit-sdk*) unpack "$aar" "$target/classes" no ;; # only the class RegisterActivity names
		*) unpack "$aar" "$target/classes" yes ;;
	esac
done
for aar in "$target"/test-aars/*.aar; do
	[ -f "$aar" ] && unpack "$aar" "$target/test-classes" no
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
	-M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res_args[@]}" \
	-A "$top/src/main/assets" -I "$framework" -J "$target/generated-sources/r" \
	--extra-packages "$extra" -F "$target/resources.ap_"
