// Incluído por rerender.jsp nas páginas com RERENDER=ON: quando o navegador mostra a
// página do seu cache (botão Voltar), ela é pedida de novo ao servidor.
window.addEventListener('pageshow', function (e) { if (e.persisted) location.reload(); });
