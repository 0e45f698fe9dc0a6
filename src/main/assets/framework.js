/*
 * The mini-app framework, loaded into every mini-app engine after global, console and the
 * __native__ timer functions. A page script sets the global page to its definition: an object of
 * functions (onLoad, onUnload, onReady, onPullDownRefresh, onLoadMore, event handlers) and objects
 * (data). Each page runs with this = its page object: this.data, this.setData and this.cc.
 */
(function () {
    var pages = {};
    var timers = {};
    var timerCount = 0;
    var timerPrefix = 'timer_' + Math.random().toString(36).slice(2) + '_';
    var currentPage = null;
    var slice = Array.prototype.slice;

    /* Runs fn for page; a thrown error goes to console.error. */
    function run(page, fn, args) {
        if (typeof fn !== 'function') {
            return undefined;
        }
        var previous = currentPage;
        currentPage = page;
        try {
            return fn.apply(page, args || []);
        } catch (e) {
            console.error('page ' + (page ? page.pageId : '') + ': ' + e);
            return undefined;
        } finally {
            currentPage = previous;
        }
    }

    function evaluate(page, expression) {
        return new Function('data', 'with (data) { return (' + expression + '); }')(page.data);
    }

    function expValue(page, type, expression) {
        var value = evaluate(page, expression);
        if (type === 'repeat') {
            return Object.prototype.toString.call(value) === '[object Array]' ? value.length : (Number(value) | 0);
        }
        return value !== null && typeof value === 'object' ? JSON.stringify(value) : value;
    }

    /* The page object's own methods (own properties, so that attachPage keeps them). */
    var methods = {
        __native__evalInPage: function (script) {
            global.page = {};
            run(this, function () {
                (0, eval)(script);
            });
        },
        catchError: function (fn) {
            return run(this, fn, slice.call(arguments, 1));
        },
        __native__initComplete: function () {
            run(this, this.onReady);
        },
        setData: function (data) {
            for (var name in data) {
                this.data[name] = data[name];
            }
            var changes = [];
            for (var watchKey in this.observers) {
                var observer = this.observers[watchKey];
                try {
                    var value = expValue(this, observer.type, observer.expression);
                } catch (e) {
                    continue;
                }
                if (JSON.stringify(value) !== observer.last) {
                    observer.last = JSON.stringify(value);
                    changes.push({id: observer.id, type: observer.type, key: observer.key, value: value});
                }
            }
            if (changes.length > 0) {
                this.__native__refresh(JSON.stringify(changes));
            }
        },
        /* The value of expression over the page's data; a whole number for a repeat. */
        __native__getExpValue: function (id, type, key, watch, expression) {
            var value = expValue(this, type, expression);
            if (watch) {
                this.observers[id + '|' + key] = {
                    id: id, type: type, key: key, expression: expression, last: JSON.stringify(value)
                };
            }
            return value;
        },
        __native__removeObserver: function (ids) {
            for (var i = 0; i < ids.length; i++) {
                for (var watchKey in this.observers) {
                    if (this.observers[watchKey].id === ids[i]) {
                        delete this.observers[watchKey];
                    }
                }
            }
        }
    };

    global.loadPage = function (pageId) {
        var page = {pageId: pageId, data: {}, observers: {}};
        for (var name in methods) {
            page[name] = methods[name];
        }
        page.cc = {
            pageId: pageId,
            requestData: {},
            /* The answer of cc.request: data holds statusCode and header, or errMsg. */
            onNetworkResult: function (requestId, responseBody, data) {
                var request = this.requestData[requestId];
                if (!request) {
                    return;
                }
                delete this.requestData[requestId];
                var result = JSON.parse(data);
                if (result.statusCode !== undefined) {
                    var body = responseBody;
                    try {
                        body = JSON.parse(responseBody);
                    } catch (e) {
                        /* not JSON: the text as it is */
                    }
                    run(page, request.success, [{data: body, statusCode: result.statusCode, header: result.header}]);
                } else {
                    run(page, request.fail, [{errMsg: result.errMsg}]);
                }
                run(page, request.complete, [{}]);
            }
        };
        pages[pageId] = page;
    };

    global.getPage = function (pageId) {
        return pages[pageId];
    };

    global.removePage = function (pageId) {
        for (var key in timers) {
            if (timers[key].page === pages[pageId]) {
                delete timers[key];
            }
        }
        delete pages[pageId];
    };

    function addTimer(native, once, fn, delay, args) {
        var key = timerPrefix + (++timerCount);
        timers[key] = {fn: fn, args: args, page: currentPage, once: once};
        native(key, JSON.stringify({pageId: currentPage ? currentPage.pageId : ''}), Number(delay) | 0);
        return key;
    }

    global.setTimeout = function (fn, delay) {
        return addTimer(__native__setTimeout, true, fn, delay, slice.call(arguments, 2));
    };

    global.setInterval = function (fn, delay) {
        return addTimer(__native__setInterval, false, fn, delay, slice.call(arguments, 2));
    };

    global.clearTimeout = function (key) {
        delete timers[key];
        __native__clearTimeout(String(key));
    };

    global.clearInterval = function (key) {
        delete timers[key];
        __native__clearInterval(String(key));
    };

    /* A timer fired (TimerManager). */
    global.callback = function (key) {
        var timer = timers[key];
        if (!timer) {
            return;
        }
        if (timer.once) {
            delete timers[key];
        }
        run(timer.page, timer.fn, timer.args);
    };
})();
