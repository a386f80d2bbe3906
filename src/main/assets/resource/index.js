/**
 * 主页网址宫格（页面由 JSUtils.getIndexHtml 生成）
 * 网址带 ?value=名称|网址 时加一个宫格；点宫格上的 × 删除它。
 * 每次改动后把全部宫格（.img-father 块）交给 local_obj.completeIndex 保存。
 */
(function () {
    var list = document.getElementById('ul_imgs');

    // 保存：交回整个列表，“添加”宫格由 App 跳过
    function complete() {
        window.local_obj.completeIndex('<ul>' + list.parentNode.innerHTML + '</ul>');
    }

    function decode(str) {
        try {
            return decodeURIComponent(str);
        } catch (e) {
            return str;
        }
    }

    // 与 getIndexHtml 相同的结构：li > .img-father > .img-container > a > img
    function addTile(name, url) {
        var links = list.getElementsByTagName('a');
        for (var i = 0; i < links.length; i++) {
            if (links[i].getAttribute('href') === url) {
                return false;
            }
        }
        var li = document.createElement('li');
        li.setAttribute('data-li', list.getElementsByTagName('li').length + 1);
        li.innerHTML = "<div class='img-father'><div class='img-container drag-handle'><a><img class='item' src='file:///android_asset/resource/ico.png'/></a></div><i class='img-remove'>×</i></div>";
        var a = li.getElementsByTagName('a')[0];
        a.setAttribute('href', url);
        a.appendChild(document.createTextNode(name));
        list.appendChild(li);
        return true;
    }

    // ?value=名称|网址（名称、网址可以各自经过 encodeURIComponent）
    var href = window.location.href;
    var start = href.indexOf('?value=');
    if (start !== -1) {
        var value = href.substring(start + 7);
        var bar = value.indexOf('|');
        if (bar > 0 && bar < value.length - 1) {
            if (addTile(decode(value.substring(0, bar)), decode(value.substring(bar + 1)))) {
                complete();
            }
        }
    }

    document.addEventListener('click', function (event) {
        var target = event.target;
        if (target.className === 'img-remove') {
            var li = target.parentNode.parentNode;
            li.parentNode.removeChild(li);
            complete();
        } else if (target.className === 'search-button') {
            document.getElementById('search-form').submit();
        }
    });
})();
