// Funções JavaScript do projeto (copiado para js/page.js).
// Uma função precedida de uma linha "//@list" aparece na lista de funções do assistente de layout.
