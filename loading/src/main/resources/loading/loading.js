// Polls the startup progress of the loading server once a second. Once the address answers with
// anything but the loading JSON, Tomcat has the port and the page is reloaded.
(function () {
  var texts = document.body.dataset;
  function show(progress) {
    var phase = progress.phase;
    var name = 'phase' + phase.charAt(0).toUpperCase() + phase.slice(1);
    document.getElementById('phase').textContent = texts[name] || phase;
    document.getElementById('count').textContent = (progress.deployed + progress.failed) + ' / ' + progress.total;
    document.querySelectorAll('#checkpoints li').forEach(function (item) {
      item.classList.toggle('reached', progress.checkpoints.indexOf(item.dataset.id) >= 0);
    });
    document.getElementById('failure').hidden = phase !== 'failed';
  }
  function poll() {
    fetch('/_loading/progress', { cache: 'no-store' }).then(function (response) {
      return response.json().then(function (progress) {
        if (typeof progress.phase !== 'string') {
          throw new Error('not the loading progress');
        }
        show(progress);
        setTimeout(poll, 1000);
      }).catch(function () {
        window.location.reload();
      });
    }, function () {
      // No answer at all: the port is between two owners, or freed after a failure.
      setTimeout(poll, 1000);
    });
  }
  poll();
})();
