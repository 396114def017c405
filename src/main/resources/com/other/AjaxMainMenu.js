// The main menu's live list: the page (MainMenu.html) gives mmRand (its AjaxMainMenuUpdateStruct),
// mmUrl (its session's address) and mmOffset (HEAVY_USE_OFFSET); every 1000 + mmOffset ms, the
// time in which com.other.AjaxMainMenuUpdate rebuilds its lists, the page asks it for what changed
// and runs the answer, which calls the functions below.
var mmPolling = true;

function mmPoll() {
	var x = new XMLHttpRequest();
	x.open('GET', mmUrl + '&page=com.other.AjaxMainMenuUpdate&mmRand=' + mmRand);
	x.onload = function() {
		if (x.status == 200) eval(x.responseText);
		if (mmPolling) setTimeout(mmPoll, 1000 + (parseInt(mmOffset, 10) || 0));
	};
	x.send();
}

// Each row has a marker image, userC<track><id> (MainMenu.generateBugRow).
// list: "EC0-5, VC0-7", the issues being edited (E) or viewed (V), each as C<track>-<id>. Their
// rows' markers show edit1.gif or view1.gif, the other rows' trans16.gif.
function updateWorkingList(list) {
	var marked = {};
	var ids = list.length > 0 ? list.split(', ') : [];
	for (var i = 0; i < ids.length; i++) {
		marked['userC' + ids[i].substring(2).replace('-', '')] = ids[i].charAt(0) == 'E' ? 'edit1.gif' : 'view1.gif';
	}
	var images = document.getElementsByTagName('img');
	for (var i = 0; i < images.length; i++) {
		if (images[i].id.indexOf('userC') != 0) continue;
		images[i].src = images[i].src.replace(/[^\/]*$/, marked[images[i].id] || 'trans16.gif');
	}
}

// info: "5:Currently edited by : bob|,|7:Currently viewed by: ann", the text of each issue (of
// this page's track) for its marker's title; an issue's edit text comes first and is kept.
function updateInfoLists(info) {
	var context = document.getElementsByName('CONTEXT')[0].value;
	var texts = {};
	var entries = info.length > 0 ? info.split('|,|') : [];
	for (var i = 0; i < entries.length; i++) {
		var colon = entries[i].indexOf(':');
		var id = 'userC' + context + entries[i].substring(0, colon);
		if (texts[id] == null) texts[id] = entries[i].substring(colon + 1);
	}
	var images = document.getElementsByTagName('img');
	for (var i = 0; i < images.length; i++) {
		if (images[i].id.indexOf('userC') != 0) continue;
		images[i].title = images[i].alt = texts[images[i].id] || '';
	}
}

// A saved issue's rows in the list: id is its row, C<track>b<id>; the rows MainMenu.generateBugRow
// writes after it for it (its full-row fields, its children's rows and its spacer) go with it.
function goRemoveNoHighlight(id) {
	var row = document.getElementById(id);
	while (row) {
		var next = row.nextElementSibling;
		row.parentNode.removeChild(row);
		row = next && (next.hasAttribute('FITROWFIELD') || next.hasAttribute('FITCHILD') || next.hasAttribute('FITSPACER')) ? next : null;
	}
}

// An archived issue, or one that left this list.
function goRemove(id) {
	goRemoveNoHighlight(id);
}

// The rows (html) go before the row before (the next issue's row, or menuFooter); they are
// read inside a table of their own, as rows are read only there.
function goAdd(before, id, html) {
	var row = document.getElementById(before);
	if (!row) return;
	var box = document.createElement('div');
	box.innerHTML = '<table>' + html + '</table>';
	var rows = box.firstChild.rows;
	while (rows.length > 0) row.parentNode.insertBefore(rows[0], row);
}

// The server no longer knows this page's struct (it expired or the session ended): polling stops.
function unknownMMUS() {
	mmPolling = false;
}

if (typeof mmRand != 'undefined' && mmRand.length > 0) setTimeout(mmPoll, 1000 + (parseInt(mmOffset, 10) || 0));
