// Seeds the stand-in backend for the app's Parse server from seed.json: each class that is still
// empty gets its rows, one by one in file order (so createdAt follows that order). A value that
// starts with "/" is a path on this server and gets the server's base URL put before it.
const data = require('./seed.json');

const env = process.env;
const headers = {
  'X-Parse-Application-Id': env.PARSE_APP_ID,
  'X-Parse-Master-Key': env.PARSE_MASTER_KEY,
  'Content-Type': 'application/json',
};

async function call(method, path, body) {
  const response = await fetch(env.PARSE_BASE_URL + '/parse' + path,
    { method, headers, body: body && JSON.stringify(body) });
  const result = await response.json();
  if (!response.ok) {
    throw new Error(method + ' ' + path + ': ' + JSON.stringify(result));
  }
  return result;
}

async function seed() {
  for (const [className, rows] of Object.entries(data)) {
    if (className === '//') {
      continue;
    }
    const { results } = await call('GET', '/classes/' + className + '?limit=1');
    if (results.length > 0) {
      continue;
    }
    for (const row of rows) {
      const object = {};
      for (const [key, value] of Object.entries(row)) {
        object[key] = typeof value === 'string' && value.startsWith('/') ? env.PARSE_BASE_URL + value : value;
      }
      await call('POST', '/classes/' + className, object);
    }
    console.log('Seeded ' + rows.length + ' ' + className);
  }
  // The app's image query names reportCount (results reported too often are left out), so the
  // column must exist before any result has been reported.
  const { fields } = await call('GET', '/schemas/SearchResult');
  if (!fields.reportCount) {
    await call('PUT', '/schemas/SearchResult', { fields: { reportCount: { type: 'Number' } } });
  }
}

seed().catch((error) => {
  console.error(error.message);
  process.exit(1);
});
