// Gives a game content page its engine: GameRuntimeActivity injects this script and calls
// engineLoader.setBaseURL with the engine folder; the page loads engine files from there.
var engineLoader = {
  baseURL: '',
  setBaseURL: function (url) {
    engineLoader.baseURL = url;
    if (typeof window.onEngineReady === 'function') window.onEngineReady(url);
  },
  load: function (file, done) {
    var script = document.createElement('script');
    script.src = engineLoader.baseURL + file;
    script.onload = done;
    document.getElementsByTagName('head')[0].appendChild(script);
  }
};
