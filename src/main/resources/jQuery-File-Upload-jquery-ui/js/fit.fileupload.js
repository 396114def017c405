// The background upload of the issue pages (ModifyBug.getAttachmentInputs). Each file chosen in the
// #fileupload box is posted at once, with the form's session, to the box's data-url
// (BackgroundFileUpload). For each file of the answer a row is added with the fields the save
// (SubmitBug) reads: backgroundFileUpload=<id>, backgroundCrossRef<id>=<n> and, from
// ATTACHMENT_TEMPLATE, commentBackground<n>, attachVersionBackground<n>, uploadfolderBackground<n>.
// The row's name links to the answer's url; its button calls the answer's delete_url and drops the row.
jQuery(function ($) {
	var box = $('#fileupload'), count = 0;
	var session = box.closest('form').find('input[name=sessionId]').val();
	box.fileupload({
		dataType: 'json',
		formData: [{ name: 'sessionId', value: session }],
		progressall: function (e, data) {
			$('#progressAll').text(Math.floor(data.loaded * 100 / data.total) + '%');
		},
		done: function (e, data) {
			$.each(data.result.files, function (i, file) {
				var n = ++count;
				var rows = $('<tr id=promptBackground' + n + '><td class=fitlabel><a target=_blank></a></td>'
					+ '<td class=input><input type=hidden name=backgroundFileUpload value=' + file.id + '>'
					+ '<input type=hidden name=backgroundCrossRef' + file.id + ' value=' + n + '>'
					+ '<input type=button value="&times;"></td>'
					+ ATTACHMENT_TEMPLATE.replace('FOLDERLISTXX', '').replace(/attachversionXX/g, 'attachVersionBackground' + n)
						.replace(/XX/g, 'Background' + n));
				rows.find('a').attr('href', file.url + '&sessionId=' + session).text(file.name);
				rows.find('input[type=button]').click(function () {
					$.get(file.delete_url, { sessionId: session });
					rows.remove();
				});
				rows.insertAfter('#fileuploadInfo');
			});
		}
	});
});
