// Form inspector of GeneXus pages, run by Webdriver (loadJSFormInspectorFunction) through executeScript.
// It keeps the page's own gx and sets gx.inspector = { elements, grids, messages }. The filter that
// elements and grids take is the JSON of ControlNameFilterObject: controlName, row, webComponent, isTable.
// Page conventions it reads:
// - A control's element has the control's name as id, ignoring case (buttons, text blocks, attributes:
//   BTNCONFIRM), or "v" and the name (variables: vCUSTOMERNAME for CustomerName).
// - In a grid row (row > 0) the id ends in "_" and the row in four digits (vNAME_0002 for row 2).
// - Inside a web component the id starts with its prefix, "W" and four digits (W0010vCUSTOMERNAME);
//   in a master page "MP" comes first. Without a component in the filter, only elements outside
//   components are returned.
// - Helper elements around a control have ids ending in "Container" or "_dp_trigger".
// - Grid Grid1 is the table Grid1ContainerTbl (inside Grid1ContainerDiv), which also stands for the
//   grid among the controls; its data rows are the rows with no th. A grid element marked
//   data-gx-smarttable or data-gx-canvas holds cells, and its rows are the count of those cells.
// - The messages are the child elements of the error viewer, the element with id gxErrorViewer.
window.gx = window.gx || {};
window.gx.inspector = (function () {
    function find(filter, suffixes) {
        var name = filter.controlName.replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
        var row = filter.row > 0 ? '_' + ('000' + filter.row).slice(-4) : '';
        var pattern = new RegExp('^(MP)?((?:W\\d{4})*)v?' + name + row + '(' + suffixes + ')$', 'i');
        var component = (filter.webComponent || '').toLowerCase();
        var found = [];
        var elements = document.querySelectorAll('[id]');
        for (var i = 0; i < elements.length; i++) {
            var match = pattern.exec(elements[i].id);
            if (match && match[2].toLowerCase() === component)
                found.push(describe(elements[i], match));
        }
        return found;
    }

    function describe(element, match) {
        var tag = element.tagName;
        var formValue = tag === 'INPUT' || tag === 'SELECT' || tag === 'TEXTAREA';
        var result = {
            id: element.id,
            inMasterPage: !!match[1],
            cmpctrl_gxid: match[2],
            value: formValue ? element.value : '',
            text: tag === 'SELECT' ? (element.selectedIndex >= 0 ? element.options[element.selectedIndex].text : '')
                : formValue ? element.value : element.innerText
        };
        if (element.hasAttribute('data-gx-smarttable') || element.hasAttribute('data-gx-canvas'))
            result.rows = element.children.length;
        else if (tag === 'TABLE')
            result.rows = Array.prototype.filter.call(element.rows, function (tr) { return !tr.querySelector('th'); }).length;
        return result;
    }

    return {
        elements: function (filter) { return find(filter, '|Container|_dp_trigger|ContainerTbl'); },
        grids: function (filter) { return find(filter, 'ContainerTbl'); },
        messages: function () {
            var viewer = document.getElementById('gxErrorViewer');
            var texts = [];
            for (var i = 0; viewer && i < viewer.children.length; i++) {
                var text = viewer.children[i].innerText.trim();
                if (text) texts.push(text);
            }
            return texts;
        }
    };
})();
