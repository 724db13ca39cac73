#!/usr/bin/env bash
# Starts the Eclipse workbench with the push plug-in on $DISPLAY, building it first when needed.
#   ./workbench.sh [-Dname=value ...]       start; a -D option overrides a setting
#   ./workbench.sh test [-Dname=value ...]  build, run the tests inside the workbench; fails unless all pass
set -euo pipefail
cd "$(dirname "$0")"
root=$PWD mode=start
if [ "${1:-}" = test ]; then mode=test; shift; fi
if [ $mode = test ] || [ ! -e target/built ] || [ -n "$(find pom.xml plugin.xml META-INF icons-cache src stubs -newer target/built | head -1)" ]; then
	mvn -q -B package
	touch target/built
fi
# Jars without a bundle manifest get one that exports their packages.
for jar in target/bundles/*.jar; do
	unzip -p "$jar" META-INF/MANIFEST.MF > target/manifest 2>/dev/null || true
	if grep -q '^Bundle-SymbolicName' target/manifest; then continue; fi
	name=$(basename "$jar" .jar) version=${jar##*-} version=${version%.jar}
	name=${name%-*} symbolic=org.apache.$(tr - . <<< "$name")
	if [ "$name" = xml-apis-ext ]; then symbolic=org.w3c.css.sac version=1.3.0; fi
	packages=$(unzip -Z1 "$jar" | sed -n 's|/[^/]*\.class$||p' | sort -u | tr / . | sed "s/\$/;version=$version/" | paste -sd, -)
	printf 'Bundle-ManifestVersion: 2\nBundle-SymbolicName: %s\nBundle-Version: %s\nDynamicImport-Package: *\n' "$symbolic" "$version" > target/manifest
	if [ -n "$packages" ]; then echo "Export-Package: $packages" | fold -w 70 | sed '2,$s/^/ /' >> target/manifest; fi
	jar ufm "$jar" target/manifest
done
run=target/$mode server=$root/stubs/example-data
rm -rf $run/configuration
mkdir -p $run/configuration
if [ $mode = test ]; then
	rm -rf $run/workspace $run/server
	cp -r stubs/example-data $run/server
	server=$root/$run/server
fi
bundles=$(ls target/bundles/*.jar target/com.bralatro.jump.push.ui-1.0.0.jar target/*-desktop.jar; [ $mode = start ] || ls target/*-tests.jar)
for bundle in $bundles; do
	case $bundle in
		*/org.eclipse.osgi-*|*/org.eclipse.equinox.launcher-*) ;;
		*/org.apache.felix.scr-*|*/org.eclipse.equinox.event-*) echo "reference:file:$root/$bundle@2:start" ;;
		*/org.eclipse.core.runtime-*) echo "reference:file:$root/$bundle@start" ;;
		*) echo "reference:file:$root/$bundle" ;;
	esac
done | { printf 'osgi.framework=file:%s\nosgi.bundles.defaultStartLevel=4\nosgi.bundles=' "$(ls $root/target/bundles/org.eclipse.osgi-*.jar)"; paste -sd, -; } > $run/configuration/config.ini
export GDK_BACKEND=x11 NO_AT_BRIDGE=1
command=(java -Duser.home="$root/$run" -Djump.server.dir="$server" -Djump.organization=acme -Djump.username=demo
	-Djump.permissions=USER_PERMISSION_VIEW_PUSH_EXPLORER "$@" -jar target/bundles/org.eclipse.equinox.launcher-1.7.100.jar
	-configuration "file:$root/$run/configuration" -data "$root/$run/workspace" -application org.eclipse.ui.ide.workbench
	-consoleLog -clean -nosplash)
if [ $mode = start ]; then exec "${command[@]}"; fi
timeout 900 "${command[@]}" 2>&1 | tee $run/output.log || true
summary=$(grep -E '^[0-9]+ passed, [0-9]+ failed$' $run/output.log | tail -1)
[[ $summary =~ ^[1-9][0-9]*\ passed,\ 0\ failed$ ]]
