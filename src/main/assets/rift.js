// Page shell of the game: shows the server's state and sends the player's actions to /api/.
'use strict';

const screens = ['partie', 'journal'];

function show(screen) {
  document.body.dataset.screen = screen;
  for (const name of screens) document.getElementById(name).hidden = name !== screen;
}

function render(state) {
  document.getElementById('tour').textContent = state.turn;
  document.getElementById('territoire').textContent = state.territory;
  document.getElementById('defense').textContent = state.defense;
  document.getElementById('actions').replaceChildren(...state.last.map(action => {
    const item = document.createElement('li');
    item.textContent = action;
    return item;
  }));
  document.getElementById('statut').textContent = '';
}

async function call(path, options) {
  try {
    const response = await fetch(path, options);
    if (!response.ok) throw new Error(response.status);
    render(await response.json());
  } catch (error) {
    document.getElementById('statut').textContent = 'Serveur injoignable. Nouvel essai…';
    // The app promises an automatic reconnection: the state is asked for again.
    setTimeout(() => call('/api/state'), 5000);
  }
}

// Called by the app on a back press: true when the page went back a step itself.
window.riftBack = () => {
  if (document.body.dataset.screen !== 'journal') return false;
  show('partie');
  return true;
};

for (const button of document.querySelectorAll('[data-action]')) {
  button.addEventListener('click', () => call('/api/action', {
    method: 'POST',
    headers: {'Content-Type': 'application/json'},
    body: JSON.stringify({action: button.dataset.action}),
  }));
}
document.getElementById('ouvrir-journal').addEventListener('click', () => show('journal'));
document.getElementById('fermer-journal').addEventListener('click', () => show('partie'));
show('partie');
call('/api/state');
