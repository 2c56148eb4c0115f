-- Tablas del servidor ENCIERROS (base de datos UTF8).
-- Los textos se guardan tal como los da OperacionesBBDD.encrypt.

CREATE TABLE IF NOT EXISTS "EVENTOS" (
    id integer PRIMARY KEY,
    pueblo text,
    fecha date,
    hora text,
    tipo text,
    informacion text,
    estado text,
    urlfoto text,
    zona text,
    votacionactiva boolean,
    fechavotacion date
);

-- Cada usuario vota una sola vez cada evento
CREATE TABLE IF NOT EXISTS "PUNTUACIONES" (
    id integer REFERENCES "EVENTOS" (id),
    usuario text,
    puntuacion integer,
    PRIMARY KEY (id, usuario)
);

-- Cada nombre de usuario se registra una sola vez
CREATE TABLE IF NOT EXISTS "USUARIOS" (
    usuario text PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS "REPORTAJES" (
    posicion integer,
    urlimagen text,
    urlreportaje text,
    nombre text
);

CREATE TABLE IF NOT EXISTS "PATROCINADORES" (
    identificador integer PRIMARY KEY,
    pueblo text,
    activo boolean,
    urlimagen text,
    urldestino text,
    empresa text
);
