/*
 * Árvore das páginas do builder e dos projetos. O script gerado por
 * integration.TreeView chama tvAdd(pai, rótulo, id, link) para cada nó, a raiz
 * (id "*") primeiro e os pais antes dos filhos; as chamadas ficam depois de um
 * <div id="tv"></div>. Os links dos nós chamam index('+id') para marcar o nó.
 */
function tvAdd(parent, label, id, link)
{
   var box = document.getElementById('tv' + parent);
   var node = document.createElement('div');
   node.id = 'tv' + id;
   if (parent != '') node.style.marginLeft = '12px';
   node.innerHTML = (link != '') ? '<a href="' + link + '">' + label + '</a>' : label;
   box.appendChild(node);
}

function index(node)
{
   var id = node.substring(1);
   if (id == '') id = '*';
   var links = document.getElementById('tv').getElementsByTagName('a');
   for (var i = 0; i < links.length; i++) links[i].style.fontWeight = 'normal';
   var link = document.getElementById('tv' + id).firstChild;
   if (link && link.style) link.style.fontWeight = 'bold';
}
