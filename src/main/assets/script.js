/* Feedback form: runs inside window.onload (FeedbackActivity). On submit, the form is handed to the app's bridge
   ("Android") with its action and its fields, form-urlencoded, instead of being posted by the WebView. */
var forms = document.getElementsByTagName('form');
for (var f = 0; f < forms.length; f++) {
    forms[f].addEventListener('submit', function (event) {
        event.preventDefault();
        var form = event.target;
        var pairs = [];
        for (var i = 0; i < form.elements.length; i++) {
            var field = form.elements[i];
            var type = (field.type || '').toLowerCase();
            if (!field.name || field.disabled || type === 'submit' || type === 'button' || type === 'reset' || type === 'file')
                continue;
            if ((type === 'checkbox' || type === 'radio') && !field.checked)
                continue;
            var values = [field.value];
            if (type === 'select-multiple') {
                values = [];
                for (var o = 0; o < field.options.length; o++)
                    if (field.options[o].selected) values.push(field.options[o].value);
            }
            for (var v = 0; v < values.length; v++)
                pairs.push(encodeURIComponent(field.name) + '=' + encodeURIComponent(values[v]));
        }
        Android.submitForm(form.action, pairs.join('&'));
    });
}
