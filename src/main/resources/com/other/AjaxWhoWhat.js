// Who else is on an issue (the WhoWhatAjax script of the issue, edit and history-edit pages). The page
// gives wwBugId, wwType ("View" or "Edit"), wwUrl (its address with the session) and
// HEAVY_USE_UPDATE_OFFSET. The page asks com.other.AjaxWhoWhatUpdate at once and then again and
// again, under its own wwRandId, so that the server counts it among those on the issue (an edit page
// is dropped 10 s after its last call), and runs the answer: for an edit page that another user
// also edits, showErrorMessage with the note.
var wwRandId = 'ww' + new Date().getTime() + Math.floor(Math.random() * 1000000);

function wwPoll() {
	var x = new XMLHttpRequest();
	x.open('GET', wwUrl + '&page=com.other.AjaxWhoWhatUpdate&wwBugId=' + encodeURIComponent(wwBugId)
		+ '&wwRandId=' + wwRandId + '&wwType=' + encodeURIComponent(wwType));
	x.onload = function() {
		showErrorMessage('');
		if (x.status == 200 && x.responseText.replace(/\s+/g, '').length > 0) eval(x.responseText);
		wwNext();
	};
	x.onerror = wwNext;
	x.send();
}

function wwNext() {
	setTimeout(wwPoll, 5000 + (parseInt(HEAVY_USE_UPDATE_OFFSET, 10) || 0));
}

// The note goes in the page's error line (an empty note takes it away).
function showErrorMessage(message) {
	var note = document.getElementById('wwMessage');
	if (!note) {
		if (!message) return;
		note = document.createElement('div');
		note.id = 'wwMessage';
		var errors = document.getElementsByClassName('error');
		if (errors.length > 0) errors[0].appendChild(note);
		else document.body.insertBefore(note, document.body.firstChild);
	}
	note.innerHTML = message;
	note.style.display = message ? '' : 'none';
}

if (typeof wwBugId != 'undefined' && wwBugId) wwPoll();
