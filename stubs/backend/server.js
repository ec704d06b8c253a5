// A backend for runs and tests of the app: the real parse-server on PostgreSQL, mounted at
// /parse, plus a static route /audio for the lessons' sound and cover files. Loopback only.
const fs = require('fs');
const path = require('path');
const RUN = process.env.BACKEND_RUN || '/tmp/learnenglish-backend';
process.env.PARSE_SERVER_LOGS_FOLDER = path.join(RUN, 'parse-logs'); // read when parse-server loads
const express = require('express');
const { ParseServer } = require('parse-server');

const PORT = 1337;
const HOST = '127.0.0.1';
const AUDIO = path.join(RUN, 'audio');
const DB = process.env.BACKEND_DB || 'postgres://postgres@127.0.0.1:55432/learnenglish';

// A short 8 kHz mono WAV: one quiet tone per second (pitch given), silence between.
function wav(seconds, pitch) {
  const rate = 8000, n = rate * seconds, buf = Buffer.alloc(44 + n);
  buf.write('RIFF', 0); buf.writeUInt32LE(36 + n, 4); buf.write('WAVEfmt ', 8);
  buf.writeUInt32LE(16, 16); buf.writeUInt16LE(1, 20); buf.writeUInt16LE(1, 22);
  buf.writeUInt32LE(rate, 24); buf.writeUInt32LE(rate, 28); buf.writeUInt16LE(1, 32);
  buf.writeUInt16LE(8, 34); buf.write('data', 36); buf.writeUInt32LE(n, 40);
  for (let i = 0; i < n; i++) {
    const on = (i % rate) < rate / 2;
    buf[44 + i] = 128 + (on ? Math.round(20 * Math.sin(2 * Math.PI * pitch * i / rate)) : 0);
  }
  return buf;
}

// A tiny 8x8 24-bit BMP of one colour.
function bmp(r, g, b) {
  const w = 8, h = 8, size = 54 + w * h * 3, buf = Buffer.alloc(size);
  buf.write('BM', 0); buf.writeUInt32LE(size, 2); buf.writeUInt32LE(54, 10);
  buf.writeUInt32LE(40, 14); buf.writeInt32LE(w, 18); buf.writeInt32LE(h, 22);
  buf.writeUInt16LE(1, 26); buf.writeUInt16LE(24, 28); buf.writeUInt32LE(w * h * 3, 34);
  for (let i = 0; i < w * h; i++) { buf[54 + i * 3] = b; buf[55 + i * 3] = g; buf[56 + i * 3] = r; }
  return buf;
}

fs.mkdirSync(AUDIO, { recursive: true });
for (let i = 1; i <= 10; i++) {
  const name = 'lesson' + String(i).padStart(2, '0') + '.wav';
  fs.writeFileSync(path.join(AUDIO, name), wav(12, 300 + 40 * i));
}
fs.writeFileSync(path.join(AUDIO, 'cover.bmp'), bmp(40, 120, 200));

async function main() {
  const server = new ParseServer({
    databaseURI: DB,
    appId: 'learnenglish',
    clientKey: 'learnenglish-client',
    masterKey: 'learnenglish-master',
    serverURL: `http://${HOST}:${PORT}/parse`,
    allowClientClassCreation: true,
  });
  await server.start();
  const app = express();
  app.use('/parse', server.app);
  app.use('/audio', express.static(AUDIO));
  app.listen(PORT, HOST, (err) => {
    if (err) { console.error(err); process.exit(1); }
    console.log(`backend on http://${HOST}:${PORT}`);
  });
}

main().catch((e) => { console.error(e); process.exit(1); });
