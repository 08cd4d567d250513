// Scripts of the PGI test page (TestPGIServlet): the Perl regular expression checks of its
// fields, and the form's values kept in a cookie from one visit to the next.

// The value must match the whole expression, as the Verify page's Perl5 matcher does.
function matchesRegExp(strRegExp, strValue)
{
  return new RegExp("^(?:" + strRegExp + ")$").test(strValue);
}

// Called when a field changes: tells the user when the value does not match.
function checkRegExp(strRegExp, strValue, strName, strDescription)
{
  if (matchesRegExp(strRegExp, strValue))
    return true;

  alert(strName + " does not match " + strRegExp + "\n\n" + strDescription);
  return false;
}

// Called before the form is sent: a value that does not match is sent only if the user says so.
function checkAndConfirmRegExp(strRegExp, strValue, strName, strDescription)
{
  if (matchesRegExp(strRegExp, strValue))
    return true;

  return confirm(strName + " does not match " + strRegExp + "\n\n" + strDescription +
                 "\n\nSend it anyway?");
}

var PGI_COOKIE = "PGITestValues";

// Keeps every filled-in field of the form in one cookie for a year.
function saveValuesToCookie()
{
  var form = document.api;
  var values = [];

  for (var i = 0; i < form.elements.length; i++)
  {
    var field = form.elements[i];
    if (field.name && field.name != "validate" && field.type != "submit" && field.value != "")
      values.push(encodeURIComponent(field.name) + "=" + encodeURIComponent(field.value));
  }

  var expires = new Date();
  expires.setFullYear(expires.getFullYear() + 1);
  document.cookie = PGI_COOKIE + "=" + encodeURIComponent(values.join("&")) +
                    "; expires=" + expires.toUTCString();
}

// Fills the form's fields from the cookie that saveValuesToCookie wrote.
function loadValuesFromCookie()
{
  var cookies = document.cookie.split("; ");

  for (var i = 0; i < cookies.length; i++)
  {
    if (cookies[i].indexOf(PGI_COOKIE + "=") != 0)
      continue;

    var values = decodeURIComponent(cookies[i].substring(PGI_COOKIE.length + 1)).split("&");
    for (var j = 0; j < values.length; j++)
    {
      var nEquals = values[j].indexOf("=");
      var field = document.api.elements[decodeURIComponent(values[j].substring(0, nEquals))];
      if (nEquals > 0 && field)
        field.value = decodeURIComponent(values[j].substring(nEquals + 1));
    }
  }
}
