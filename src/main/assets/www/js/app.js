// WebApp.PubSub receives every publication of the Naocampus and Naomicro plugins; the page lists them
// and has one button for each plugin action.
var WebApp = WebApp || {};

WebApp.PubSub = (function () {
    var topics = {};
    return {
        subscribe: function (topic, handler) {
            (topics[topic] = topics[topic] || []).push(handler);
        },
        publish: function (topic, data) {
            var handlers = (topics[topic] || []).concat(topics['*'] || []);
            for (var i = 0; i < handlers.length; i++) {
                handlers[i](data, topic);
            }
        }
    };
})();

WebApp.actions = {
    Naocampus: ['startLocation', 'stopLocation', 'supportsIndoorGeoloc', 'getSoftwareVersion',
        'getDatabaseVersion', 'setPowerRequirementLow', 'setPowerRequirementHigh', 'getLastError'],
    Naomicro: ['start', 'stop']
};

WebApp.show = function (text) {
    var item = document.createElement('li');
    item.textContent = text;
    document.getElementById('log').appendChild(item);
};

WebApp.PubSub.subscribe('*', function (data, topic) {
    WebApp.show(topic + ' ' + JSON.stringify(data));
});

document.addEventListener('deviceready', function () {
    var controls = document.getElementById('controls');
    Object.keys(WebApp.actions).forEach(function (service) {
        WebApp.actions[service].forEach(function (action) {
            var button = document.createElement('button');
            button.textContent = service + ' ' + action;
            button.onclick = function () {
                cordova.exec(function () { WebApp.show(service + ' ' + action + ': ok'); },
                    function (error) { WebApp.show(service + ' ' + action + ': ' + error); },
                    service, action, []);
            };
            controls.appendChild(button);
        });
    });
}, false);
