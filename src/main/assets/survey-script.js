/*
 * Survey form script. SurveyActivity runs it inside window.onload. When the candidate sends a form,
 * the page is not posted: each field that holds an answer goes to the app's "Android" bridge as
 * addData(name, value) (unchecked boxes and options are left out), then submitSurvey(path, videos)
 * with the form's action and the number of files chosen in file fields, which the app cannot send.
 */
var forms = document.getElementsByTagName('form');
for (var f = 0; f < forms.length; f++) {
    forms[f].addEventListener('submit', function (event) {
        event.preventDefault();
        var videos = 0;
        Android.clearData();
        for (var i = 0; i < this.elements.length; i++) {
            var field = this.elements[i];
            var type = (field.type || '').toLowerCase();
            if (!field.name || field.disabled || type == 'submit' || type == 'button' || type == 'reset') {
                continue;
            }
            if ((type == 'checkbox' || type == 'radio') && !field.checked) {
                continue;
            }
            if (type == 'file') {
                if (field.value) {
                    videos++;
                }
                continue;
            }
            Android.addData(field.name, field.value);
        }
        Android.submitSurvey(this.getAttribute('action') || '', videos);
    });
}
