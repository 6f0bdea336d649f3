// Shared by the HTML articles: marks the page once the viewer shows it.
window.onAppear = function () {
    document.body.setAttribute('data-appeared', 'true');
};
