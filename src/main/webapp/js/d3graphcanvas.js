/*
 * Browser side of lmu.dv.js.D3GraphCanvas: draws the graph with D3 inside the canvas Div, lets
 * the user select, drag, zoom and open the context menus, and talks to the server:
 * lmuCanvas.call(uuid, fn, args...) runs a call of the server; the browser sends the events
 * onSelection and onGraphData to the canvas.
 */
var lmuCanvas = (function () {
	var canvases = {};

	function Canvas(uuid) {
		var c = this;
		c.uuid = uuid;
		c.props = {};
		c.nodes = new Map();
		c.links = new Map();
		c.images = new Map();
		c.selNodes = new Set();
		c.selLinks = new Set();
		c.clicked = {type: "canvas"};
		c.groups = {layer: [], subgraph: []};
		c.keep = false;
		c.transform = d3.zoomIdentity;
		c.attach();
	}

	Canvas.prototype.attach = function () {
		var c = this, div = document.getElementById(c.uuid);
		// below the menus, down to the bottom of the canvas
		c.svg = d3.select(div).append("svg").attr("class", "lmu-graph").style("display", "block").style("width", "100%");
		c.svg.style("height", Math.max(200, div.getBoundingClientRect().bottom - c.svg.node().getBoundingClientRect().top) + "px");
		c.defs = c.svg.append("defs");
		c.root = c.svg.append("g");
		c.imageLayer = c.root.append("g");
		c.linkLayer = c.root.append("g");
		c.nodeLayer = c.root.append("g");
		c.groupLayer = c.root.append("g");
		c.band = c.svg.append("rect").attr("fill", "rgba(0,0,255,0.1)").attr("stroke", "blue").style("display", "none");
		c.zoomer = d3.zoom().filter(function (ev) {
			return !ev.shiftKey && !ev.button;
		}).on("zoom", function (ev) {
			c.transform = ev.transform;
			c.root.attr("transform", ev.transform);
		});
		c.svg.call(c.zoomer).on("dblclick.zoom", null);
		c.svg.on("click", function (ev) {
			if (ev.target === c.svg.node()) {
				c.select([], [], false);
			}
		});
		c.svg.on("contextmenu", function (ev) {
			if (ev.target === c.svg.node()) {
				c.clicked = {type: "canvas"};
				c.popup(ev, "canvasContextMenu");
			}
		});
		c.svg.call(d3.drag().container(function () {
			return this;
		}).filter(function (ev) {
			return ev.shiftKey && ev.target === c.svg.node();
		}).on("start", function (ev) {
			c.bandStart = [ev.x, ev.y];
		}).on("drag", function (ev) {
			var x = Math.min(ev.x, c.bandStart[0]), y = Math.min(ev.y, c.bandStart[1]);
			c.band.style("display", null).attr("x", x).attr("y", y)
				.attr("width", Math.abs(ev.x - c.bandStart[0])).attr("height", Math.abs(ev.y - c.bandStart[1]));
		}).on("end", function (ev) {
			c.band.style("display", "none");
			var p0 = c.transform.invert(c.bandStart), p1 = c.transform.invert([ev.x, ev.y]), sel = [];
			c.nodes.forEach(function (n) {
				if (n.x >= Math.min(p0[0], p1[0]) && n.x <= Math.max(p0[0], p1[0]) && n.y >= Math.min(p0[1], p1[1]) && n.y <= Math.max(p0[1], p1[1])) {
					sel.push(n.uid);
				}
			});
			c.select(sel, [], true);
		}));
	};

	/** sends an event with its data to the canvas component on the server */
	Canvas.prototype.send = function (name, data) {
		zAu.send(new zk.Event(zk.Widget.$("#" + this.uuid), name, data, {toServer: true}));
	};

	Canvas.prototype.load = function (graph, props, keep) {
		var c = this;
		c.props = props;
		c.keep = keep;
		c.nodes.clear();
		c.links.clear();
		c.images.clear();
		c.selNodes.clear();
		c.selLinks.clear();
		// the layers and subgraphs stay: those of a loaded file arrive before the graph, and a
		// newer entry of an id is found first
		graph.images.forEach(function (i) { c.images.set(i.uid, i); });
		graph.nodes.forEach(function (n) { c.nodes.set(n.uid, n); });
		graph.links.forEach(function (l) { c.links.set(l.uid, l); });
		c.draw();
		if (!keep) {
			c.svg.call(c.zoomer.transform, d3.zoomIdentity.scale(props.initZoom || 1));
		}
	};

	Canvas.prototype.size = function (n) {
		var p = this.props, fs = parseFloat(p.fontSize || "12");
		var w = Math.max(p.minNodeWidth || 25, (n.label || "").length * fs * 0.65 * (p.nodePaddingFactorX || 1.2) + 8);
		var h = Math.max(p.minNodeHeight || 25, fs * (p.nodePaddingFactorY || 2));
		if (n.shape === "circle") {
			w = h = Math.max(w, h) * (p.circleShrinkFactor || 1) + h * 0.5;
		}
		return [w, h];
	};

	/** distance from the centre of n to its outline in the direction (dx, dy) */
	Canvas.prototype.radius = function (n, dx, dy) {
		var s = this.size(n), rx = s[0] / 2, ry = s[1] / 2, len = Math.sqrt(dx * dx + dy * dy) || 1;
		dx /= len;
		dy /= len;
		if (n.shape === "ellipse" || n.shape === "circle") {
			return 1 / Math.sqrt((dx / rx) * (dx / rx) + (dy / ry) * (dy / ry));
		}
		return Math.min(dx ? rx / Math.abs(dx) : 1e9, dy ? ry / Math.abs(dy) : 1e9);
	};

	Canvas.prototype.marker = function (type, color) {
		var id = "m-" + this.uuid + "-" + type + "-" + color.replace("#", "");
		if (this.defs.select("#" + id).empty()) {
			var m = this.defs.append("marker").attr("id", id).attr("viewBox", "0 -5 10 10")
				.attr("markerWidth", this.props.markerWidth || 7).attr("markerHeight", this.props.markerHeight || 7)
				.attr("orient", "auto-start-reverse").attr("refX", type === "inhibit" ? 5 : this.props.markerRefX || 8)
				.attr("refY", this.props.markerRefY || 0);
			m.append("path").attr("fill", color).attr("d", type === "inhibit" ? "M4,-5L6,-5L6,5L4,5Z" : "M0,-5L10,0L0,5Z");
		}
		return "url(#" + id + ")";
	};

	Canvas.prototype.draw = function () {
		var c = this, p = c.props;
		var imgs = c.imageLayer.selectAll("image").data(Array.from(c.images.values()), function (d) { return d.uid; });
		imgs.exit().remove();
		imgs.enter().append("image").on("contextmenu", function (ev, d) {
			c.clicked = {type: "bgimage", uid: d.uid, bgimage: c.imageIndex(d)};
			c.popup(ev, "bgimageContextMenu");
		}).call(d3.drag().on("drag", function (ev, d) {
			var idx = c.imageIndex(d);
			d.x += ev.dx;
			d.y += ev.dy;
			c.nodes.forEach(function (n) {
				if (n.bgfixed === idx) {
					n.x += ev.dx;
					n.y += ev.dy;
				}
			});
			c.draw();
		}).on("end", function () {
			c.requestSelection();
		})).merge(imgs)
			.attr("x", function (d) { return d.x; }).attr("y", function (d) { return d.y; })
			.attr("width", function (d) { return d.width; }).attr("height", function (d) { return d.height; })
			.attr("preserveAspectRatio", "none")
			.attr("href", function (d) { return "data:image/png;base64," + d.src; });

		var links = c.linkLayer.selectAll("g.link").data(Array.from(c.links.values()), function (d) { return d.uid; });
		links.exit().remove();
		var le = links.enter().append("g").attr("class", "link").on("click", function (ev, d) {
			ev.stopPropagation();
			c.select([], [d.uid], ev.shiftKey);
		}).on("contextmenu", function (ev, d) {
			if (!c.selLinks.has(d.uid)) {
				c.select([], [d.uid], false);
			}
			c.clicked = {type: "edge", uid: d.uid, id: "" + d.uid, label: d.label};
			c.popup(ev, "edgeContextMenu");
		});
		le.append("line").attr("class", "hit").attr("stroke", "transparent").attr("stroke-width", 10);
		le.append("line").attr("class", "edge");
		le.append("text").attr("text-anchor", "middle");
		links = le.merge(links);
		links.each(function (d) {
			var s = c.nodes.get(d.source), t = c.nodes.get(d.target), g = d3.select(this);
			if (!s || !t) {
				return;
			}
			var dx = t.x - s.x, dy = t.y - s.y, len = Math.sqrt(dx * dx + dy * dy) || 1;
			var rs = c.radius(s, dx, dy), rt = c.radius(t, dx, dy);
			var x1 = s.x + dx / len * rs, y1 = s.y + dy / len * rs, x2 = t.x - dx / len * rt, y2 = t.y - dy / len * rt;
			g.selectAll("line").attr("x1", x1).attr("y1", y1).attr("x2", x2).attr("y2", y2);
			g.select("line.edge").attr("stroke", c.selLinks.has(d.uid) ? "orange" : d.color).attr("stroke-width", d.weight)
				.attr("marker-end", d.type === "dir" || d.type === "inhibit" ? c.marker(d.type, d.arrowcolor) : null)
				.attr("marker-start", d.type === "rev" ? c.marker("rev", d.arrowcolor) : null);
			g.select("text").attr("x", (x1 + x2) / 2).attr("y", (y1 + y2) / 2 - 4).text(d.label || "")
				.style("font-size", p.fontSize).style("font-family", p.fontFamily);
		});

		var nodes = c.nodeLayer.selectAll("g.node").data(Array.from(c.nodes.values()), function (d) { return d.uid; });
		nodes.exit().remove();
		var ne = nodes.enter().append("g").attr("class", "node").on("click", function (ev, d) {
			ev.stopPropagation();
			c.select([d.uid], [], ev.shiftKey);
		}).on("contextmenu", function (ev, d) {
			if (!c.selNodes.has(d.uid)) {
				c.select([d.uid], [], false);
			}
			c.clicked = {type: "node", uid: d.uid, id: d.id, label: d.label};
			c.popup(ev, "nodeContextMenu");
		}).call(d3.drag().on("drag", function (ev, d) {
			var moving = c.selNodes.has(d.uid) ? Array.from(c.selNodes) : [d.uid];
			moving.forEach(function (uid) {
				var n = c.nodes.get(uid);
				n.x += ev.dx;
				n.y += ev.dy;
			});
			c.draw();
		}).on("end", function () {
			c.requestSelection();
		}));
		ne.append("path");
		ne.append("text").attr("text-anchor", "middle").attr("dominant-baseline", "central");
		nodes = ne.merge(nodes);
		nodes.attr("transform", function (d) { return "translate(" + d.x + "," + d.y + ")"; });
		nodes.select("path").attr("d", function (d) {
			var s = c.size(d), w = s[0], h = s[1];
			if (d.shape === "ellipse" || d.shape === "circle") {
				return "M" + (-w / 2) + ",0a" + w / 2 + "," + h / 2 + " 0 1,0 " + w + ",0a" + w / 2 + "," + h / 2 + " 0 1,0 " + (-w) + ",0Z";
			}
			var r = d.shape === "rectround" ? p.roundedRectangleRadius || 5 : 0;
			return "M" + (-w / 2 + r) + "," + (-h / 2) + "h" + (w - 2 * r) + "a" + r + "," + r + " 0 0 1 " + r + "," + r + "v" + (h - 2 * r)
				+ "a" + r + "," + r + " 0 0 1 " + (-r) + "," + r + "h" + (2 * r - w) + "a" + r + "," + r + " 0 0 1 " + (-r) + "," + (-r)
				+ "v" + (2 * r - h) + "a" + r + "," + r + " 0 0 1 " + r + "," + (-r) + "Z";
		}).attr("fill", function (d) { return d.color; })
			.attr("stroke", function (d) { return c.selNodes.has(d.uid) ? "orange" : "black"; })
			.attr("stroke-width", function (d) { return c.selNodes.has(d.uid) ? 3 : 1; })
			.attr("stroke-dasharray", function (d) { return d.stroke_dashed; });
		nodes.select("text").text(function (d) { return d.label; }).style("font-size", p.fontSize).style("font-family", p.fontFamily);
	};

	Canvas.prototype.imageIndex = function (d) {
		return Array.from(this.images.values()).indexOf(d);
	};

	/** selects nodes and links (added to the selection with add) and tells the server */
	Canvas.prototype.select = function (nodes, links, add) {
		var c = this;
		if (!add) {
			c.selNodes.clear();
			c.selLinks.clear();
		}
		nodes.forEach(function (u) { if (c.selNodes.has(u) && add) { c.selNodes.delete(u); } else { c.selNodes.add(u); } });
		links.forEach(function (u) { if (c.selLinks.has(u) && add) { c.selLinks.delete(u); } else { c.selLinks.add(u); } });
		c.draw();
		c.requestSelection();
	};

	Canvas.prototype.requestSelection = function () {
		var c = this, k = c.clicked;
		c.send("onSelection", {
			type: k.type, uid: k.uid, id: k.id, label: k.label, bgimage: k.bgimage,
			nodes: Array.from(c.selNodes).map(function (u) { var n = c.nodes.get(u); return {uid: u, x: Math.round(n.x), y: Math.round(n.y)}; }),
			links: Array.from(c.selLinks)
		});
	};

	/** sends the selection, then opens the context menu of that id at the mouse */
	Canvas.prototype.popup = function (ev, id) {
		ev.preventDefault();
		ev.stopPropagation();
		this.requestSelection();
		zk.Widget.$(jq("$" + id)).open(null, [ev.pageX, ev.pageY], null, {sendOnOpen: true});
	};

	/** sends the graph in the form the server's sync reads, with the id of the request */
	Canvas.prototype.requestGraph = function (cbid) {
		var c = this, bold = c.props.weight_bold;
		var graph = {
			nodes: Array.from(c.nodes.values()).map(function (n) {
				return {uid: n.uid, id: n.id, label: n.label, color: n.color, bgfixed: n.bgfixed, shape: n.shape, x: Math.round(n.x), y: Math.round(n.y)};
			}),
			links: Array.from(c.links.values()).map(function (l) {
				return {uid: l.uid, label: l.label, from: l.source, to: l.target, color: l.color, arrowcolor: l.arrowcolor, bold: l.weight === bold ? bold : 0, type: l.type};
			}),
			images: Array.from(c.images.values()).map(function (i) { return {uid: i.uid, x: Math.round(i.x), y: Math.round(i.y)}; })
		};
		c.send("onGraphData", [graph, cbid]);
	};

	Canvas.prototype.addNodes = function (nodes) {
		var c = this;
		nodes.forEach(function (n) { c.nodes.set(n.uid, n); });
		c.draw();
	};
	Canvas.prototype.updateNodes = Canvas.prototype.addNodes;
	Canvas.prototype.addLinks = function (links) {
		var c = this;
		links.forEach(function (l) { c.links.set(l.uid, l); });
		c.draw();
	};
	Canvas.prototype.updateLinks = Canvas.prototype.addLinks;
	Canvas.prototype.removeNodes = function (uids) {
		var c = this;
		uids.forEach(function (u) { c.nodes.delete(u); c.selNodes.delete(u); });
		c.draw();
	};
	Canvas.prototype.removeLinks = function (uids) {
		var c = this;
		uids.forEach(function (u) { c.links.delete(u); c.selLinks.delete(u); });
		c.draw();
	};
	Canvas.prototype.addImage = function (img) {
		this.images.set(img.uid, img);
		this.draw();
	};

	Canvas.prototype.zoom = function (dir) {
		var step = this.props.manualZoomStepSize || 0.1;
		this.svg.call(this.zoomer.scaleBy, dir === "-" ? 1 - step : 1 + step);
	};

	Canvas.prototype.fit = function () {
		var b = this.root.node().getBBox(), w = this.svg.node().clientWidth, h = this.svg.node().clientHeight;
		if (!b.width || !b.height) {
			return;
		}
		var k = 0.9 * Math.min(w / b.width, h / b.height);
		this.svg.call(this.zoomer.transform, d3.zoomIdentity.translate(w / 2 - k * (b.x + b.width / 2), h / 2 - k * (b.y + b.height / 2)).scale(k));
	};

	Canvas.prototype.keepTransformations = function (keep) {
		this.keep = keep;
	};

	/** the changes that the addons send: visibility of groups, layers and subgraphs */
	Canvas.prototype.update = function (action, data) {
		var c = this, m = /^(new|toggle|remove|reorder|active)_(layer|subgraph)$/.exec(action);
		if (action === "toggle_visibility") {
			var show = function (sel, uids, on) {
				sel.filter(function (d) { return uids.indexOf(d.uid) >= 0; }).style("display", on ? null : "none");
			};
			show(c.nodeLayer.selectAll("g.node"), data.nodes2show, true);
			show(c.nodeLayer.selectAll("g.node"), data.nodes2hide, false);
			show(c.linkLayer.selectAll("g.link"), data.links2show, true);
			show(c.linkLayer.selectAll("g.link"), data.links2hide, false);
			return;
		}
		if (!m) {
			return;
		}
		var list = c.groups[m[2]], find = function (id) {
			return list.filter(function (g) { return g.id === id; })[0];
		};
		if (m[1] === "new") {
			var g = {id: data.id, label: data.label, nodes: data.data.nodes, links: data.data.links};
			g.node = c.groupLayer.insert("g", ":first-child").attr("class", m[2]);
			list.unshift(g);
		} else if (m[1] === "toggle" && find(data.id)) {
			var t = find(data.id), display = data.show ? null : "none";
			t.node.style("display", display);
			// its nodes, and its links and those of its nodes
			c.nodeLayer.selectAll("g.node").filter(function (d) { return t.nodes.indexOf(d.uid) >= 0; }).style("display", display);
			c.linkLayer.selectAll("g.link").filter(function (d) {
				return t.links.indexOf(d.uid) >= 0 || t.nodes.indexOf(d.source) >= 0 || t.nodes.indexOf(d.target) >= 0;
			}).style("display", display);
		} else if (m[1] === "remove" && find(data.id)) {
			find(data.id).node.remove();
			list.splice(list.indexOf(find(data.id)), 1);
		} else if (m[1] === "reorder" && find(data.id)) {
			var r = find(data.id);
			list.splice(list.indexOf(r), 1);
			list.splice(data.moveTo, 0, r);
			list.slice().reverse().forEach(function (x) { c.groupLayer.node().appendChild(x.node.node()); });
		}
	};

	return {
		call: function (uuid) {
			var c = canvases[uuid];
			if (!c || !document.body.contains(c.svg.node())) {
				c = canvases[uuid] = new Canvas(uuid);
			}
			return c[arguments[1]].apply(c, Array.prototype.slice.call(arguments, 2));
		}
	};
})();
