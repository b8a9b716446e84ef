// Keeps what the reader entered on a widget page (its form fields) across visits, in the page's
// local storage. WidgetActivity injects this script and calls memento.bootStrap() once it loads.
var memento = {
  bootStrap: function () {
    var fields = document.querySelectorAll('input, select, textarea');
    for (var i = 0; i < fields.length; i++) {
      memento.keep(fields[i], 'memento:' + location.pathname + ':' + i);
    }
  },
  keep: function (field, key) {
    var checkable = field.type === 'checkbox' || field.type === 'radio';
    var saved = localStorage.getItem(key);
    if (saved !== null) {
      if (checkable) field.checked = saved === 'true'; else field.value = saved;
    }
    field.addEventListener('change', function () {
      localStorage.setItem(key, checkable ? String(field.checked) : field.value);
    });
  }
};
