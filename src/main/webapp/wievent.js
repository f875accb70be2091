// Eventos do WI: o mesmo protocolo do applet br.com.prisara.applet.Event,
// enviado ao EventConnector do projeto por XMLHttpRequest.
// Uso: var ev = new WIEvent('|wi.proj.id|'); ev.selectDB('busca');
//      while (ev.next()) alert(ev.column('nome'));

function WIEvent(project, autoCommit)
{
   this.project = project;
   this.autoCommit = (autoCommit == true);
   this.params = {};
   this.clear();
}

WIEvent.prototype.clear = function()
{
   this.status = 0;
   this.statusMsg = "";
   this.objects = {};
   this.rows = [];
   this.cursor = -1;
};

WIEvent.prototype.writeObj = function(name, value)
{
   this.params[name] = value;
   if (this.autoCommit) this.commit();
};

WIEvent.prototype.readObj = function(name)
{
   if (this.autoCommit) {
      this.params["tmp.wievent.read"] = name;
      this.commit();
   }
   var v = this.objects[name.toLowerCase()];
   return v == null ? "" : v;
};

WIEvent.prototype.selectDB = function(id)
{
   this.params["tmp.wievent.select"] = id;
   this.commit();
   return this.rows.length;
};

WIEvent.prototype.updateDB = function(id)
{
   this.params["tmp.wievent.update"] = id;
   this.commit();
   delete this.params["tmp.wievent.update"];
   return this.status;
};

WIEvent.prototype.next = function()
{
   if (this.cursor < this.rows.length - 1) {
      this.cursor++;
      return this.cursor + 1;
   }
   this.cursor = -1;
   return 0;
};

WIEvent.prototype.column = function(field)
{
   if (this.cursor == -1) return "";
   var v = this.rows[this.cursor][String(field).toLowerCase()];
   return v == null ? "" : v;
};

WIEvent.prototype.commit = function()
{
   this.clear();
   var body = "";
   for (var k in this.params) {
      body += encodeURIComponent(wiWil(k)) + "=" + encodeURIComponent(wiWil(this.params[k])) + "&";
   }
   var req = new XMLHttpRequest();
   try {
      req.open("POST", "/" + this.project + "/EventConnector", false);
      req.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
      req.send(body);
   } catch (e) {
      this.status = -1;
      this.statusMsg = "Connection Error";
      return;
   }
   var text = req.responseText;
   if (text.indexOf("</wievent>") == -1) {
      this.status = -1;
      this.statusMsg = "Communication Integrity Error";
      return;
   }
   var lines = text.split(/\r?\n/);
   for (var i = 0; i < lines.length; i++) {
      var line = lines[i];
      var m = line.match(/^<status code="([^"]*)">([^<]*)/);
      if (m) { this.status = parseInt(m[1], 10); this.statusMsg = wiXml(m[2]); continue; }
      m = line.match(/^<read id="([^"]*)">([^<]*)/);
      if (m) { this.objects[wiXml(m[1]).toLowerCase()] = wiXml(m[2]); continue; }
      if (line.indexOf("<div") == 0) { this.rows.push({}); continue; }
      m = line.match(/^<span seq="([^"]*)" id="([^"]*)">([^<]*)/);
      if (m && this.rows.length > 0) {
         var row = this.rows[this.rows.length - 1];
         row[m[1]] = wiXml(m[3]);
         row[wiXml(m[2]).toLowerCase()] = wiXml(m[3]);
      }
   }
   if (!this.status) {
      this.status = -2;
      this.statusMsg = "Status Tag Not Found";
   }
};

function wiWil(text)
{
   var ent = {"<": "&lt;", ">": "&gt;", "'": "&apos;", "\"": "&quot;", "&": "&amp;", "\r": "&cr;", "\n": "&lf;"};
   text = String(text).replace(/[<>'"&\r\n]/g, function(c) { return ent[c]; });
   return text.replace(/^ | $/g, "&nbsp;");
}

function wiXml(text)
{
   var ent = {nbsp: " ", lt: "<", gt: ">", apos: "'", quot: "\"", amp: "&", cr: "\r", lf: "\n"};
   return text.replace(/&(\w+);/g, function(all, name) {
      return ent[name] != null ? ent[name] : all;
   });
}
