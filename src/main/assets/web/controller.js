// The values of com.renmevex.gamesdk.constants.Command.
var COMMANDS = {HOME: 102, Up: 103, Left: 105, Right: 106, Down: 108, Enter: 28, Back: 158,
    Menu: 139, Delete: 14, Space: 57, VolumeDes: 114, VolumeAdd: 115};
var ACTION_COMMAND = 257, ACTION_CUSTOM_DATA = 258;

var socket = new WebSocket(SOCKET_URL);
var statusLine = document.getElementById("status");
socket.onopen = function () { statusLine.textContent = "Connected"; };
socket.onclose = function () { statusLine.textContent = "Disconnected"; };
socket.onmessage = function (event) {
    var item = document.createElement("li");
    item.textContent = event.data;
    document.getElementById("messages").appendChild(item);
};

function send(message) {
    socket.send(JSON.stringify(message));
}

Object.keys(COMMANDS).forEach(function (name) {
    var button = document.createElement("button");
    button.textContent = name;
    button.onclick = function () { send({action: ACTION_COMMAND, command: COMMANDS[name]}); };
    document.getElementById("commands").appendChild(button);
});
document.getElementById("send").onclick = function () {
    send({action: ACTION_CUSTOM_DATA, data: document.getElementById("data").value});
};
