<#escape x as (x!"")?html>
<html>
<body>
<p>Hello,</p>
<p>${user_name} (${wallet_name}) has sent you an invoice for ${amount_currency}.</p>
<p><a href="${invoice_url}">View and pay the invoice</a></p>
</body>
</html>
</#escape>
