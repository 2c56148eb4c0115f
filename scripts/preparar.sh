#!/usr/bin/env bash
# Instala los paquetes de Debian que falten (aapt y los recursos del framework para compilar los
# recursos, unzip, Maven, PostgreSQL), arranca PostgreSQL en este equipo, crea la base de datos
# ENCIERROS, carga el esquema y deja entrar al usuario y la contraseña de OperacionesBBDD.
# Se puede ejecutar las veces que haga falta.
set -euo pipefail
cd "$(dirname "$0")/.."
faltan=()
command -v aapt >/dev/null || faltan+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || faltan+=(android-framework-res)
command -v unzip >/dev/null || faltan+=(unzip)
command -v mvn >/dev/null || faltan+=(maven)
command -v pg_lsclusters >/dev/null || faltan+=(postgresql)
if [ ${#faltan[@]} -gt 0 ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y "${faltan[@]}"
fi
version=$(ls /usr/lib/postgresql | sort -n | tail -n 1)
pg_lsclusters -h | grep -q "^$version main " || pg_createcluster "$version" main
pg_lsclusters -h | grep -q "^$version main .* online" || pg_ctlcluster "$version" main start
for i in $(seq 30); do pg_isready -q -h localhost && break; sleep 1; done

sql() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -q "$@"; }
sql -c "ALTER USER postgres PASSWORD '<DB_PASSWORD>'"
sql -tAc "SELECT 1 FROM pg_database WHERE datname = 'ENCIERROS'" | grep -q 1 \
  || runuser -u postgres -- createdb -E UTF8 -l C -T template0 ENCIERROS
sql -d ENCIERROS -c "SET client_min_messages = warning" -f - < src/main/resources/esquema.sql
echo "PostgreSQL listo en localhost:5432, base de datos ENCIERROS"
