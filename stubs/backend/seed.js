// A backend for runs and tests of the app: creates the classes Test and Vocabularies through the
// Parse REST API (master key) when missing, and adds a few small lessons when Test is empty.
const BASE = 'http://127.0.0.1:1337/parse';
const AUDIO = 'http://127.0.0.1:1337/audio/';
const HEAD = {
  'X-Parse-Application-Id': 'learnenglish',
  'X-Parse-Master-Key': 'learnenglish-master',
  'Content-Type': 'application/json',
};

async function call(method, path, body) {
  const res = await fetch(BASE + path, { method, headers: HEAD, body: body && JSON.stringify(body) });
  return { status: res.status, json: await res.json() };
}

const S = { type: 'String' };
const SCHEMAS = {
  Test: { title: S, level: S, post: S, section: S, postedDate: { type: 'Date' }, audio: S, image: S,
    des: S, content: S, words: S, listWords: S, listContent: S, listSeekTo: S },
  Vocabularies: { title: S, des: S },
};

// [title, level, section, four transcript lines, "word:meaning" entries]
const LESSONS = [
  ['Meeting a New Neighbour', '1', '1',
    ['Hello, I have just moved in next door.', 'Oh, welcome! My name is Anna.',
      'Nice to meet you, Anna. I am Tom.', 'Let me know if you need anything.'],
    ['welcome:to greet someone who has arrived', 'move:to go to live in another place', 'need:to require something']],
  ['Ordering a Coffee', '1', '1',
    ['Good morning. What can I get you?', 'A large coffee with milk, please.',
      'Anything to eat with that?', 'No, thank you. How much is it?'],
    ['order:to ask for something to be brought', 'large:big in size', 'milk:a white drink from cows']],
  ['Asking for Directions', '1', '1',
    ['Excuse me, where is the station?', 'Go straight on and turn left.',
      'Is it far from here?', 'No, it is about five minutes on foot.'],
    ['station:a place where trains stop', 'straight:without a bend', 'far:at a great distance']],
  ['At the Doctor', '1', '1',
    ['What seems to be the problem?', 'I have a headache and a sore throat.',
      'How long have you felt like this?', 'Since yesterday evening.'],
    ['headache:a pain in the head', 'sore:painful when touched', 'throat:the front part of the neck']],
  ['Talking About the Weather', '1', '1',
    ['It is a lovely day today, is it not?', 'Yes, but it may rain later.',
      'Then I will take an umbrella.', 'Good idea, the clouds are coming.'],
    ['weather:the state of the air outside', 'rain:water falling from clouds', 'umbrella:a cover against rain']],
  ['Buying a Train Ticket', '1', '1',
    ['One return ticket to the city, please.', 'Do you want to travel today?',
      'Yes, on the next train.', 'That will be twelve pounds.'],
    ['ticket:a paper that lets you travel', 'return:a trip there and back', 'travel:to go from place to place']],
  ['A Job Interview', '2', '2',
    ['Tell me a little about yourself.', 'I studied business and worked in a bank.',
      'Why do you want this job?', 'I enjoy working with people.'],
    ['interview:a formal meeting to judge a person', 'business:the activity of buying and selling', 'enjoy:to take pleasure in']],
  ['Planning a Holiday', '2', '4',
    ['Where shall we go this summer?', 'What about the mountains?',
      'I would prefer the seaside.', 'Then let us book a hotel by the sea.'],
    ['holiday:a time of rest away from work', 'prefer:to like better', 'book:to arrange something in advance']],
  ['Discussing the News', '3', '3',
    ['Did you read about the new bridge?', 'Yes, the council finally approved it.',
      'It will reduce traffic in the centre.', 'Although the cost is considerable.'],
    ['approve:to give official consent', 'reduce:to make smaller', 'considerable:large in amount']],
  ['Negotiating a Contract', '3', '3',
    ['We are prepared to offer a two year deal.', 'We were hoping for better terms.',
      'What exactly did you have in mind?', 'A lower price in exchange for a longer commitment.'],
    ['negotiate:to discuss to reach an agreement', 'terms:the conditions of an agreement', 'commitment:a promise to do something']],
];

function lesson([title, level, section, lines, words], i) {
  const n = String(i + 1).padStart(2, '0');
  const day = new Date(Date.UTC(2024, 5, 30 - i, 9, 0, 0)); // first is newest
  const o = {
    title, level, section, post: '1',
    postedDate: { __type: 'Date', iso: day.toISOString() },
    audio: AUDIO + 'lesson' + n + '.wav',
    des: 'A short conversation: ' + title.toLowerCase() + '.',
    content: '<p>' + lines.join('</p><p>') + '</p>',
    words: '<ul><li><b>' + words.map((w) => w.replace(':', '</b>: ')).join('</li><li><b>') + '</li></ul>',
    listWords: words.join('|'),
    listContent: lines.join('|'),
    listSeekTo: '0|3|6|9',
  };
  if (i === 0 || i === 6 || i === 8) o.image = AUDIO + 'cover.bmp'; // the newest of each level
  return o;
}

async function main() {
  for (const [name, fields] of Object.entries(SCHEMAS)) {
    const got = await call('GET', '/schemas/' + name);
    if (got.status === 200) continue;
    const made = await call('POST', '/schemas/' + name, { className: name, fields });
    if (made.status !== 200) throw new Error('schema ' + name + ': ' + JSON.stringify(made.json));
    console.log('created class', name);
  }
  // A count with no constraint is only PostgreSQL's estimate, so look for one row instead.
  const one = await call('GET', '/classes/Test?limit=1&keys=title');
  if (!Array.isArray(one.json.results)) throw new Error('query: ' + JSON.stringify(one.json));
  if (one.json.results.length) { console.log('Test has lessons; not seeding'); return; }
  const requests = LESSONS.map((l, i) => ({ method: 'POST', path: '/parse/classes/Test', body: lesson(l, i) }));
  const res = await call('POST', '/batch', { requests });
  const bad = Array.isArray(res.json) ? res.json.filter((r) => !r.success) : [res.json];
  if (res.status !== 200 || bad.length) throw new Error('seed: ' + JSON.stringify(bad));
  console.log('seeded', requests.length, 'lessons');
}

main().catch((e) => { console.error(e.message || e); process.exit(1); });
