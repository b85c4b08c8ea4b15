// Home screen of the game: shows the emblem and switches between the home and battle views.
var currentView = 'home';
var battle = null;

function showToast(message) {
  var toast = document.createElement('div');
  toast.className = 'toast';
  toast.textContent = message;
  document.body.appendChild(toast);
  setTimeout(function () { toast.remove(); }, 2500);
}

function showView(name) {
  currentView = name;
  document.querySelectorAll('[data-view]').forEach(function (view) {
    view.hidden = view.dataset.view !== name;
  });
}

function startBattle() {
  battle = { finished: false, turn: 1 };
  showView('battle');
}

function endBattle() {
  if (battle) battle.finished = true;
  showView('home');
}

document.addEventListener('DOMContentLoaded', function () {
  var emblem = document.createElement('img');
  emblem.src = '/assets/emblem.svg';
  emblem.alt = 'Emblema';
  document.body.prepend(emblem);
  showView('home');
});
