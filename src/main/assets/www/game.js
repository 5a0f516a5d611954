// Tic Tac Toe against the phone, shared by every index*.html. Android and myfunctiomarket are the
// bridges that TicTacToeActivity adds; no DOM work runs before init().
// F holds the 20 saved fields: 0-14 won/drawn/lost for levels 1-5, 15 show/hide (welcome),
// 16 on/off (rate popup), 17 tipson/tipsoff, 18 soundon/soundoff, 19 privacyon/privacyoff.
var F = '0^0^0^0^0^0^0^0^0^0^0^0^0^0^0^show^on^tipson^soundon^privacyon'.split('^');
var LINES = [[0, 1, 2], [3, 4, 5], [6, 7, 8], [0, 3, 6], [1, 4, 7], [2, 5, 8], [0, 4, 8], [2, 4, 6]];
var TIPS = ['Take the centre when you can.', 'Block two in a row at once.', 'Corners make double threats.'];
var board = ['', '', '', '', '', '', '', '', ''];
var level = 1, over = false, tip = 0, actions = [], pending = null;

function $(id) { return document.getElementById(id); }

function init() {
  document.body.innerHTML = '<h1>Tic Tac Toe</h1><div id="stats"></div><div id="board"></div><p>' +
    '<button onclick="sound(\'Control\');newGame()">New game</button>' +
    '<button id="level" onclick="sound(\'Control\');level = level % 5 + 1;draw()"></button>' +
    '<button onclick="sound(\'Control\');showPopup()">Menu</button></p>' +
    '<div id="pop"><div><p id="popText"></p><div id="popButtons"></div></div></div>';
  draw();
  Android.FromHtmlLoad();
}

function draw() {
  $('board').innerHTML = board.map(function (c, i) {
    return '<div class="c ' + c + '" onclick="tap(' + i + ')">' + c + '</div>';
  }).join('');
  var k = (level - 1) * 3;
  $('level').innerHTML = 'Level ' + level;
  $('stats').innerHTML = 'Won ' + F[k] + ' &middot; Drawn ' + F[k + 1] + ' &middot; Lost ' + F[k + 2];
}

function sound(name) {
  if (F[18] == 'soundon') Android['androidPlaySound' + name]();
}

function save() { Android.androidSavePrefX1(F.join('^')); }

// One reusable popup: buttons are [label, action] pairs; every button closes it first.
function popup(text, buttons) {
  actions = buttons.map(function (b) { return b[1]; });
  $('popText').innerHTML = text;
  $('popButtons').innerHTML = buttons.map(function (b, k) {
    return '<button onclick="act(' + k + ')">' + b[0] + '</button>';
  }).join('');
  $('pop').style.display = 'block';
}

function act(k) {
  sound('Control');
  $('pop').style.display = 'none';
  if (actions[k]) actions[k]();
}

function loadsharedprefnew(s) {
  F = s.split('^').slice(0, 20);
  draw();
}

function loadsharedpref(s) {
  loadsharedprefnew(s);
  privacy();
}

function privacy() {
  if (F[19] != 'privacyon') return welcome();
  popup('Your scores and settings stay on this phone.', [
    ['Privacy policy', function () { link('linkToPrivacy')(); privacy(); }],
    ['OK', function () { F[19] = 'privacyoff'; save(); welcome(); }]]);
}

function welcome() {
  if (F[15] == 'show') popup('Welcome! You are X: get three in a line before the phone does.', [
    ['Play'], ['Don\'t show again', function () { F[15] = 'hide'; save(); }]]);
}

// The network check before a link: the answer comes back through loadNetStatX.
function online(then) {
  pending = then;
  Android.FromHtmlLoadNetX();
}

function link(method) {
  return function () { online(function () { Android[method](); }); };
}

function loadNetStatX(state) {
  var then = pending;
  pending = null;
  if (state != 'on') Android.androidToastJSNotification('No internet connection');
  else if (then) then();
}

function showPopup() {
  popup('Menu', [
    ['Sound: ' + F[18].slice(5), function () { toggle(18, 'soundon', 'soundoff'); }],
    ['Tips: ' + F[17].slice(4), function () { toggle(17, 'tipson', 'tipsoff'); }],
    ['Share', link('shareToFaceBook')], ['Like us', link('linkToFaceBook')],
    ['More games', link('linkToDeveloperPage')], ['Privacy policy', link('linkToPrivacy')],
    ['Close']]);
}

function toggle(k, on, off) {
  F[k] = F[k] == on ? off : on;
  save();
  showPopup();
}

function showPopupBack() {
  popup('Exit the game?', [['Yes', function () { Android.exitTTGame(); }], ['No']]);
}

function triger6thPopup(n) {
  if (n == 6 && F[16] == 'on') popup('Do you like the game? Rate it!', [
    ['Rate', function () {
      online(function () {
        myfunctiomarket.openAndroidDialog('market://details?id=com.syvolin.jeutictactoe');
        F[16] = 'off';
        save();
      });
    }], ['Later']]);
}

function newGame() {
  board = ['', '', '', '', '', '', '', '', ''];
  over = false;
  draw();
  if (F[17] == 'tipson') Android.androidToastJS(TIPS[tip++ % TIPS.length]);
}

function winner(b) {
  for (var i = 0; i < LINES.length; i++) {
    var l = LINES[i];
    if (b[l[0]] && b[l[0]] == b[l[1]] && b[l[0]] == b[l[2]]) return b[l[0]];
  }
  return '';
}

function free(b) {
  return b.map(function (c, i) { return c ? -1 : i; }).filter(function (i) { return i >= 0; });
}

function tap(i) {
  if (board[i]) return sound('Empty');
  if (over || free(board).length % 2 == 0) return; // the phone is to move
  board[i] = 'X';
  sound('Player');
  draw();
  if (!end()) Android.runTheScript('pcMove()');
}

function pcMove() {
  if (over) return;
  var f = free(board);
  board[Math.random() < level / 5 ? best(board) : f[Math.floor(Math.random() * f.length)]] = 'O';
  sound('PC');
  draw();
  end();
}

// The phone's best move: win, else block, else the minimax choice.
function best(b) {
  var f = free(b), i, p;
  for (p = 0; p < 2; p++) {
    for (i = 0; i < f.length; i++) {
      b[f[i]] = p ? 'X' : 'O';
      var w = winner(b);
      b[f[i]] = '';
      if (w) return f[i];
    }
  }
  var move = f[0], top = -2;
  for (i = 0; i < f.length; i++) {
    b[f[i]] = 'O';
    var s = minimax(b, 'X');
    b[f[i]] = '';
    if (s > top) { top = s; move = f[i]; }
  }
  return move;
}

// The score of b for O with player p to move: 1 O wins, 0 draw, -1 X wins.
function minimax(b, p) {
  var w = winner(b), f = free(b);
  if (w) return w == 'O' ? 1 : -1;
  if (!f.length) return 0;
  var top = p == 'O' ? -2 : 2;
  for (var i = 0; i < f.length; i++) {
    b[f[i]] = p;
    var s = minimax(b, p == 'O' ? 'X' : 'O');
    b[f[i]] = '';
    top = p == 'O' ? Math.max(top, s) : Math.min(top, s);
  }
  return top;
}

function end() {
  var w = winner(board);
  if (!w && free(board).length) return false;
  over = true;
  var r = w == 'X' ? 0 : w ? 2 : 1;
  sound('EndGame');
  Android.androidToastJSNotificationLong(['You win!', 'Draw', 'You lose'][r]);
  F[(level - 1) * 3 + r] = +F[(level - 1) * 3 + r] + 1;
  Android.androidSavePrefX(F.join('^'));
  Android.androidJSInterstitial();
  return true;
}
