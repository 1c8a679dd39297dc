// A stand-in backend for the app's Parse server: parse-server on PostgreSQL under /parse, beside the
// seed images, the privacy and terms pages and the update feed from public/. start.sh sets its
// environment (port, keys, database) and starts it.
const fs = require('fs');
const path = require('path');
const express = require('express');
const { ParseServer, FileSystemAdapter } = require('parse-server');

const env = process.env;

// Stands in for Facebook's own check of a token: only the Facebook stand-in's pairing of an id with
// "stand-in-token-" + that id signs in.
async function checkFacebook(authData) {
  if (!authData || !authData.id || authData.access_token !== 'stand-in-token-' + authData.id) {
    throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Facebook auth is invalid for this user.');
  }
}

const api = new ParseServer({
  databaseURI: env.DATABASE_URI,
  appId: env.PARSE_APP_ID,
  clientKey: env.PARSE_CLIENT_KEY,
  masterKey: env.PARSE_MASTER_KEY,
  serverURL: env.PARSE_BASE_URL + '/parse',
  publicServerURL: env.PARSE_BASE_URL + '/parse',
  appName: 'Hundred in 1',
  allowClientClassCreation: true,
  enableAnonymousUsers: true,
  // The sign-in dialog looks a user up by email before it logs in with the username, so users can
  // be read, email included.
  enforcePrivateUsers: false,
  protectedFields: { _User: { '*': [] } },
  protectedFieldsOwnerExempt: false,
  // A password reset for an unknown email fails, as the dialog's error branch expects.
  passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
  filesAdapter: new FileSystemAdapter(), // uploads are kept under files/
  // Stands in for a mail service: password-reset mails go to mail.log.
  emailAdapter: {
    sendMail: async (mail) => fs.appendFileSync(path.join(__dirname, 'mail.log'), JSON.stringify(mail) + '\n'),
  },
  auth: {
    facebook: {
      appIds: ['stand-in'], // so that validateAppId runs as it would for Facebook
      validateAppId: (appIds, authData) => checkFacebook(authData),
      validateAuthData: (authData) => checkFacebook(authData),
    },
  },
});

api.start().then(() => {
  const app = express();
  app.use('/parse', api.app);
  app.use(express.static(path.join(__dirname, 'public')));
  app.listen(Number(env.PARSE_PORT), '127.0.0.1', () => console.log('Parse Server listening on ' + env.PARSE_BASE_URL));
}, (error) => {
  console.error(error);
  process.exit(1);
});
