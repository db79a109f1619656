"use strict";
// Shared script for index0/1.html (定位) and view0/1.html (查看记录).
var FREE_COUNT = 3; // records of each kind a non-VIP user may keep
var FIX_KEYS = ["latitude", "longitude", "provider", "locationtime", "speed", "accuracy", "altitude"];
var SHOWMAP = /[?&]showmap=1(&|$)/.test(location.search);

var lastGpsText = null, lastFix = null, isVip = false;
var counts = { point: 0, tracker: 0, area: 0 };
var fixes = [], track = null, vertices = [];  // index pages
var dataLayers = [], lastData = null;         // view pages

function $(id) { return document.getElementById(id); }
function set(id, t) { var e = $(id); if (e) e.textContent = t; }
function num(v) { var n = parseFloat(v); return isFinite(n) ? n : null; }
function fmt(v, d, unit) { var n = num(v); return n === null ? "-" : n.toFixed(d) + unit; }
function parse(t, dflt) { try { var v = JSON.parse(t); return v == null ? dflt : v; } catch (e) { return dflt; } }
function esc(s) { return String(s == null ? "" : s).replace(/[&<>"]/g, function (c) { return "&#" + c.charCodeAt(0) + ";"; }); }
function ll(p) { return !!p && num(p.latitude) !== null && num(p.longitude) !== null; }
function same(a, b) { return ll(a) && ll(b) && num(a.latitude) === num(b.latitude) && num(a.longitude) === num(b.longitude); }
function pos(p) { return fmt(p.latitude, 6, "") + ", " + fmt(p.longitude, 6, ""); }

// Polygon area in m² (flat projection around the first vertex; fine for fields and plots).
function areaOf(pts) {
  pts = pts.filter(ll);
  if (pts.length < 3) return 0;
  var R = 6371008.8 * Math.PI / 180, lat0 = num(pts[0].latitude), lng0 = num(pts[0].longitude);
  var k = Math.cos(lat0 * Math.PI / 180), s = 0;
  var xy = pts.map(function (p) { return [(num(p.longitude) - lng0) * R * k, (num(p.latitude) - lat0) * R]; });
  for (var i = 0; i < xy.length; i++) {
    var a = xy[i], b = xy[(i + 1) % xy.length];
    s += a[0] * b[1] - b[0] * a[1];
  }
  return Math.abs(s / 2);
}
function areaText(m2) { return m2 >= 1e6 ? (m2 / 1e6).toFixed(3) + " 平方公里" : m2.toFixed(1) + " 平方米"; }

// ---- map panel: a canvas scaled to the bounding box of everything drawn ----
function initMap() {
  var box = $("map");
  if (!box) return;
  if (SHOWMAP) box.innerHTML = '<canvas id="canvas"></canvas>';
  else { box.textContent = "地图未授权"; box.className = "map nomap"; }
}

// layers: [{pts:[{latitude,longitude,name?}], color, label, line, close}]
function plot(layers) {
  var c = $("canvas");
  if (!c) return;
  var W = c.width = c.clientWidth || 300, H = c.height = Math.round(W * 0.7), P = 24;
  var g = c.getContext("2d"), all = [];
  layers.forEach(function (L) { L.pts = L.pts.filter(ll); all = all.concat(L.pts); });
  g.fillStyle = "#f4f7f4"; g.fillRect(0, 0, W, H);
  g.font = "12px sans-serif"; g.textBaseline = "middle";
  if (!all.length) { g.fillStyle = "#666"; g.fillText("暂无位置", W / 2 - 24, H / 2); return; }
  var lats = all.map(function (p) { return num(p.latitude); }), lngs = all.map(function (p) { return num(p.longitude); });
  var y0 = Math.min.apply(null, lats), y1 = Math.max.apply(null, lats);
  var x0 = Math.min.apply(null, lngs), x1 = Math.max.apply(null, lngs);
  var k = Math.cos((y0 + y1) / 2 * Math.PI / 180), sx = (x1 - x0) * k, sy = y1 - y0;
  var s = Math.min(sx > 0 ? (W - 2 * P) / sx : Infinity, sy > 0 ? (H - 2 * P) / sy : Infinity);
  if (!isFinite(s)) s = (W - 2 * P) / 0.001; // single spot: show ~100 m across
  function X(p) { return W / 2 + (num(p.longitude) - (x0 + x1) / 2) * k * s; }
  function Y(p) { return H / 2 - (num(p.latitude) - (y0 + y1) / 2) * s; }
  var ly = 10;
  layers.forEach(function (L) {
    if (!L.pts.length) return;
    g.strokeStyle = g.fillStyle = L.color; g.lineWidth = 2;
    if (L.line && L.pts.length > 1) {
      g.beginPath();
      L.pts.forEach(function (p, i) { g[i ? "lineTo" : "moveTo"](X(p), Y(p)); });
      if (L.close) { g.closePath(); g.globalAlpha = 0.2; g.fill(); g.globalAlpha = 1; }
      g.stroke();
    }
    L.pts.forEach(function (p) {
      g.beginPath(); g.arc(X(p), Y(p), L.r || 3, 0, 7); g.fill();
      if (p.name) g.fillText(String(p.name), X(p) + 6, Y(p) - 8);
    });
    g.fillRect(6, ly - 4, 8, 8); g.fillText(L.label, 18, ly); ly += 16;
  });
  g.fillStyle = "#333";
  g.fillText("图宽约 " + Math.round(W / s * 111320) + " 米", 6, H - 10);
}

function drawIndex() {
  plot([
    { pts: fixes, color: "#999", label: "定位记录", line: true },
    { pts: track || [], color: "#1565c0", label: "轨迹", line: true },
    { pts: vertices, color: "#2e7d32", label: "面积顶点", line: true, close: true },
    { pts: lastFix ? [lastFix] : [], color: "#d32f2f", label: "当前位置", r: 5 }
  ]);
}
function drawView() {
  plot(dataLayers.concat([{ pts: lastFix ? [lastFix] : [], color: "#d32f2f", label: "当前位置", r: 5 }]));
}
function draw() { if ($("data")) drawView(); else drawIndex(); }

// ---- functions called from Java ----
function gps(text) {
  var f = parse(text, null);
  if (!ll(f)) return;
  lastGpsText = String(text); lastFix = f;
  set("lat", fmt(f.latitude, 6, "")); set("lng", fmt(f.longitude, 6, ""));
  set("alt", fmt(f.altitude, 1, " 米"));
  set("speed", num(f.speed) === null ? "-" : fmt(f.speed, 1, " 米/秒（") + fmt(f.speed * 3.6, 1, " 公里/时）"));
  set("acc", num(f.accuracy) === null ? "-" : "±" + fmt(f.accuracy, 1, " 米"));
  set("time", f.locationtime || "-"); set("provider", f.provider || "-");
  if (!same(fixes[fixes.length - 1], f)) { fixes.push(f); if (fixes.length > 2000) fixes.shift(); }
  if (track && !same(track[track.length - 1], f)) { track.push(f); showTrack(); }
  draw();
}
function direction(d) {
  var n = num(d);
  set("dir", n === null ? "-" : n.toFixed(1) + "° " + ["北", "东北", "东", "东南", "南", "西南", "西", "西北"][Math.round((n % 360 + 360) % 360 / 45) % 8]);
}
function network(n) { set("net", n == 1 ? "在线" : "离线"); }
function state(s) { set("state", s == null ? "" : String(s)); }
function beidou(s) { set("beidou", s == 1 ? "有" : "无"); }
function userdata(vip, p, t, a) {
  isVip = vip === true || vip === "true" || vip == 1;
  counts = { point: num(p) || 0, tracker: num(t) || 0, area: num(a) || 0 };
  set("counts", "位置 " + counts.point + " · 轨迹 " + counts.tracker + " · 面积 " + counts.area +
    (isVip ? "（会员）" : "（免费版每类 " + FREE_COUNT + " 条）"));
}
function satellite(text) {
  var o = parse(text, {}), sig = Array.isArray(o.signal) ? o.signal : [];
  set("signal", (num(o.count) === null ? sig.length : num(o.count)) + " 颗" +
    (sig.length ? "：" + sig.map(function (x) { return fmt(x, 1, ""); }).join(" ") + " dB-Hz" : ""));
}
var SYS = { Gps: "GPS", Beidou: "北斗", Glonass: "格洛纳斯", Galileo: "伽利略", Qzss: "QZSS", Sbas: "SBAS", Irnss: "IRNSS" };
function gnsss(text) {
  var list = parse(text, []), used = 0, h = "";
  if (!Array.isArray(list)) list = [];
  list.forEach(function (s) {
    if (!s || typeof s !== "object") return;
    if (s.usedInFix) used++;
    h += "<tr><td>" + esc(SYS[s.Constellation] || s.Constellation || "?") + "</td><td>" + esc(s.Svid) +
      "</td><td>" + fmt(s.Cn0DbHz, 1, "") + "</td><td>" + fmt(s.Elevation, 0, "°") + "</td><td>" +
      fmt(s.Azimuth, 0, "°") + "</td><td>" + (s.usedInFix ? "是" : "否") + "</td></tr>";
  });
  set("satCount", list.length + " 颗（定位使用 " + used + " 颗）");
  var b = $("satBody");
  if (b) b.innerHTML = h || '<tr><td colspan="6">暂无卫星</td></tr>';
}

// ---- buttons ----
function askName(what) {
  var n = prompt("请输入" + what + "名称", "");
  n = n == null ? "" : String(n).trim();
  if (!n) alert("没有输入名称，未保存");
  return n;
}
function noControl() { if (window.control) return false; alert("无法连接应用"); return true; }
function overLimit(kind) {
  if (isVip || counts[kind] < FREE_COUNT) return false;
  if (!noControl()) window.control.showVip();
  return true;
}
// the last gps() text, with any missing key filled in (Java reads all seven)
function fixText() {
  var o = parse(lastGpsText, {}), ok = true;
  FIX_KEYS.forEach(function (k) { if (o[k] == null) { o[k] = ""; ok = false; } });
  return ok ? lastGpsText : JSON.stringify(o);
}
function addPoint() {
  if (!lastFix) return alert("还没有定位，请稍候");
  if (overLimit("point")) return;
  var n = askName("位置");
  if (n && !noControl()) window.control.pointAdd(n, fixText());
}
function showTrack() {
  set("btnTrack", track ? "结束轨迹" : "记录轨迹");
  set("trackInfo", track ? "正在记录轨迹：" + track.length + " 个点" : "");
}
function toggleTrack() {
  if (!track) {
    if (!lastFix) return alert("还没有定位，请稍候");
    if (overLimit("tracker")) return;
    track = [lastFix]; showTrack(); draw();
    return;
  }
  var t = track;
  track = null; showTrack(); draw(); // pressing 结束轨迹 always ends recording
  if (t.length < 2) return alert("轨迹没有记录到移动，未保存");
  if (overLimit("tracker")) return;
  var n = askName("轨迹");
  if (n && !noControl()) window.control.trackerAdd(n, JSON.stringify(t));
}
function showArea() {
  set("areaInfo", vertices.length ? "面积顶点：" + vertices.length + " 个" +
    (vertices.length > 2 ? "，面积约 " + areaText(areaOf(vertices)) : "") : "");
  draw();
}
function addVertex() {
  if (!lastFix) return alert("还没有定位，请稍候");
  if (!vertices.length && overLimit("area")) return;
  if (same(vertices[vertices.length - 1], lastFix)) return alert("位置和上一个顶点相同，请移动后再添加");
  vertices.push(lastFix); showArea();
}
function finishArea() {
  if (vertices.length < 3) return alert("至少需要 3 个顶点，当前 " + vertices.length + " 个");
  if (overLimit("area")) return;
  var n = askName("面积");
  if (n && !noControl()) { window.control.areaAdd(n, JSON.stringify(vertices)); vertices = []; showArea(); }
}

// ---- view pages ----
function sentdata(type, text) {
  if (lastData === type + "\n" + text) return; // same data every second: nothing to redo
  lastData = type + "\n" + text;
  var d = parse(text, null), h = "";
  dataLayers = [];
  if (type === "pointall") {
    var all = (Array.isArray(d) ? d : []).filter(function (p) { return p && typeof p === "object"; });
    h = "<h2>全部位置（" + all.length + "）</h2><table>";
    all.forEach(function (p) { h += "<tr><th>" + esc(p.name) + "</th><td>" + pos(p) + "</td></tr>"; });
    h += "</table>";
    dataLayers.push({ pts: all, color: "#e67e00", label: "位置" });
  } else if (type === "point" && d && typeof d === "object") {
    h = "<h2>位置：" + esc(d.name) + "</h2><table><tr><th>经纬度</th><td>" + pos(d) + "</td></tr><tr><th>时间</th><td>" +
      esc(d.time || d.locationtime) + "</td></tr><tr><th>海拔</th><td>" + fmt(d.altitude, 1, " 米") +
      "</td></tr><tr><th>精度</th><td>" + fmt(d.accuracy, 1, " 米") + "</td></tr></table>";
    dataLayers.push({ pts: [d], color: "#e67e00", label: "位置", r: 5 });
  } else if ((type === "tracker" || type === "area") && d && typeof d === "object") {
    var pts = Array.isArray(d.datas) ? d.datas.filter(ll) : [], isArea = type === "area";
    h = "<h2>" + (isArea ? "面积：" : "轨迹：") + esc(d.name) + "</h2><table><tr><th>时间</th><td>" + esc(d.time) +
      "</td></tr><tr><th>点数</th><td>" + pts.length + "</td></tr>" +
      (isArea ? "<tr><th>面积</th><td>约 " + areaText(areaOf(pts)) + "</td></tr>" : "") + "</table>";
    if (isArea) {
      h += "<ol>";
      pts.forEach(function (p) { h += "<li>" + pos(p) + "</li>"; });
      h += "</ol>";
    }
    dataLayers.push({ pts: pts, color: isArea ? "#2e7d32" : "#1565c0", label: isArea ? "面积" : "轨迹", line: true, close: isArea });
  } else h = "<p>没有可显示的数据</p>";
  $("data").innerHTML = h;
  draw();
}
function savePoint() {
  if (!lastFix) return alert("还没有定位，请稍候");
  var n = prompt("请输入位置名称", "");
  n = n == null ? "" : String(n).trim();
  if (n && !noControl()) window.control.pointAdd(n, fixText());
}

// ---- wiring ----
[["btnPoint", addPoint], ["btnTrack", toggleTrack], ["btnArea", addVertex], ["btnAreaDone", finishArea],
 ["btnSave", savePoint]].forEach(function (b) { var e = $(b[0]); if (e) e.onclick = b[1]; });
initMap();
draw();
