#!/usr/bin/env bash
# Installs what a clean machine lacks for the build: Debian's aapt with the framework resources,
# and the SMC runtime jar, whose parent POM the registry lacks, under a generated POM.
set -euo pipefail
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  sudo=; [ "$(id -u)" = 0 ] || sudo=sudo
  $sudo apt-get update -qq
  $sudo apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
repo=$(mvn -q help:evaluate -Dexpression=settings.localRepository -DforceStdout 2>/dev/null || echo "$HOME/.m2/repository")
if ! grep -qs 'install:install-file' "$repo/net/sf/smc/library/7.0.0/library-7.0.0.pom"; then
  tmp=$(mktemp -d)
  mvn -q org.apache.maven.plugins:maven-dependency-plugin:2.8:copy \
    -Dartifact=net.sf.smc:library:7.0.0 -DoutputDirectory="$tmp"
  mvn -q install:install-file -Dfile="$tmp/library-7.0.0.jar" -DgroupId=net.sf.smc \
    -DartifactId=library -Dversion=7.0.0 -Dpackaging=jar -DgeneratePom=true
  rm -rf "$tmp"
fi
