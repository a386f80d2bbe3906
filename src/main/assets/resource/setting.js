/**
 * 转码阅读页与目录页（JSUtils.getTextHtml 等生成）用的脚本。
 * toTop：“到顶部”链接；滚到底部时打开最后一个“下一页/下一章”（class='next'）链接，
 * App 把内容接在本页后面（JSUtils.getNextPageJs 会把 #loadNext 还原）。
 */
function toTop() {
    window.scrollTo(0, 0);
}

(function () {
    var lastNext = '';
    window.addEventListener('scroll', function () {
        if (window.innerHeight + window.pageYOffset < document.body.scrollHeight - 20) {
            return;
        }
        var links = document.getElementsByClassName('next');
        if (links.length === 0) {
            return;
        }
        var next = links[links.length - 1].href;
        if (next === lastNext) {
            return;
        }
        lastNext = next;
        var tip = document.getElementById('loadNext');
        if (tip) {
            tip.innerHTML = '正在加载…';
        }
        window.location.href = next;
    });
})();
