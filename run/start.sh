#!/usr/bin/env bash
# Starts the extensions in a real Tomcat, installed as a user installs them, with the stand-ins of
# stubs/: builds the jars, unpacks Tomcat 11 into target/run, installs the jars, the PostgreSQL
# driver and run/server.xml, deploys the portal stand-in, starts the search stand-in and runs
# Tomcat in the foreground. Every setting below may be given in the environment.
set -euo pipefail
cd "$(dirname "$0")/.."

HTTP_PORT=${HTTP_PORT:-8080}
DB_URL=${DB_URL:-jdbc:postgresql://localhost:5432/platform}
DB_USER=${DB_USER:-platform}
DB_PASSWORD=${DB_PASSWORD:-platform}
SEARCH_PORT=${SEARCH_PORT:-9200}
SEARCH_STATUS=${SEARCH_STATUS:-green}
SEARCH_USER=${SEARCH_USER:-}
SEARCH_PASSWORD=${SEARCH_PASSWORD:-}
PORTAL_START_SECONDS=${PORTAL_START_SECONDS:-20}

TOMCAT_VERSION=11.0.18
DEPENDENCY=org.apache.maven.plugins:maven-dependency-plugin:3.8.1
RUN=$PWD/target/run
TOMCAT=$RUN/apache-tomcat-$TOMCAT_VERSION

mvn -B -q package -DskipTests
mvn -B -q $DEPENDENCY:copy -Dartifact=org.apache.tomcat:tomcat:$TOMCAT_VERSION:tar.gz -DoutputDirectory="$RUN"
mvn -B -q $DEPENDENCY:copy -Dartifact=org.postgresql:postgresql:42.7.8 -DoutputDirectory="$RUN"
# Unpacked once, so that the logs and the overrides in conf/platform/loading stay from run to run.
if [ ! -d "$TOMCAT" ]; then
  tar xzf "$RUN/tomcat-$TOMCAT_VERSION.tar.gz" -C "$RUN"
  rm -rf "$TOMCAT"/webapps/*
fi

cp healthcheck/target/platform-tomcat-healthcheck-*.jar loading/target/platform-tomcat-loading-*.jar \
   "$RUN/postgresql-42.7.8.jar" "$TOMCAT/lib/"
cp run/server.xml "$TOMCAT/conf/server.xml"
# The configuration directory of the platform; its loading/ folder takes the loading page's overrides.
mkdir -p "$TOMCAT/conf/platform/loading"

mkdir -p "$TOMCAT/webapps/portal/WEB-INF/classes"
javac -d "$TOMCAT/webapps/portal/WEB-INF/classes" -cp "$TOMCAT/lib/servlet-api.jar" stubs/portal/PortalContainer.java

java stubs/SearchServer.java "$SEARCH_PORT" "$SEARCH_STATUS" $SEARCH_USER $SEARCH_PASSWORD &
SEARCH_PID=$!
trap 'kill $SEARCH_PID 2>/dev/null' EXIT

export CATALINA_HOME=$TOMCAT CATALINA_BASE=$TOMCAT
export CATALINA_OPTS="-Dhttp.port=$HTTP_PORT -Ddb.url=$DB_URL -Ddb.user=$DB_USER -Ddb.password=$DB_PASSWORD \
 -Dexo.conf.dir=$TOMCAT/conf/platform -Dexo.es.search.server.url=http://localhost:$SEARCH_PORT \
 -Dexo.es.search.server.username=$SEARCH_USER -Dexo.es.search.server.password=$SEARCH_PASSWORD \
 -Dportal.start.seconds=$PORTAL_START_SECONDS ${CATALINA_OPTS:-}"
"$TOMCAT/bin/catalina.sh" run
